// Stand-in for the Parrot ARSDK's ARNativeData: carries the bytes handed to it.
package com.parrot.arsdk.arsal;

public class ARNativeData {

    private final byte[] mData;

    public ARNativeData(byte[] data) {
        mData = data;
    }

    public byte[] getByteData() {
        return mData;
    }

    /**
     * The size is always the whole array's length; the SDK's class keeps a used size apart from
     * its capacity.
     */
    public int getDataSize() {
        return mData.length;
    }
}
