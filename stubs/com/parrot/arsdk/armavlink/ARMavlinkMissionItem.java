// Stand-in for the Parrot ARSDK's ARMavlinkMissionItem: one mission item, with its x (latitude) and y (longitude).
package com.parrot.arsdk.armavlink;

public class ARMavlinkMissionItem {

    private final float mX;
    private final float mY;

    ARMavlinkMissionItem(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * The values live in Java already: there is no native item to read back.
     */
    public void updateFromNative() {
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
