// Stand-in for the Parrot ARSDK's ARControllerCodec: the video stream's codec, carrying the bytes handed to it.
package com.parrot.arsdk.arcontroller;

import com.parrot.arsdk.arsal.ARNativeData;

public class ARControllerCodec {

    public static class H264 extends ARControllerCodec {

        private final ARNativeData mSps;
        private final ARNativeData mPps;

        public H264(byte[] sps, byte[] pps) {
            mSps = new ARNativeData(sps);
            mPps = new ARNativeData(pps);
        }

        public ARNativeData getSps() {
            return mSps;
        }

        public ARNativeData getPps() {
            return mPps;
        }
    }
}
