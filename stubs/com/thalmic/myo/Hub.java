// Stand-in for the Myo armband SDK's Hub: nothing to initialise or shut down; no armband is ever found.
package com.thalmic.myo;

import android.content.Context;

public class Hub {

    private static final Hub INSTANCE = new Hub();

    public static Hub getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String applicationIdentifier) {
    }

    public void shutdown() {
    }
}
