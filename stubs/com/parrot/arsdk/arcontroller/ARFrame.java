// Stand-in for the Parrot ARSDK's ARFrame: one video frame, carrying the bytes handed to it.
package com.parrot.arsdk.arcontroller;

import com.parrot.arsdk.arsal.ARNativeData;

public class ARFrame extends ARNativeData {

    public ARFrame(byte[] data) {
        super(data);
    }
}
