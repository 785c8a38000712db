// Stand-in for the Myo armband SDK's Hub: initialises and shuts down; no armband is ever found.
package com.thalmic.myo;

import android.content.Context;

public class Hub {

    private static final Hub INSTANCE = new Hub();

    private boolean initialized;

    public static Hub getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, String applicationIdentifier) {
        initialized = true;
        return initialized;
    }

    public void shutdown() {
        initialized = false;
    }
}
