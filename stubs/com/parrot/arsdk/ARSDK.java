// Stand-in for the Parrot ARSDK's ARSDK: loads the SDK's native libraries, of which the stand-in has none.
package com.parrot.arsdk;

public class ARSDK {

    public static void loadSDKLibs() {
    }
}
