// Stand-in for the Parrot ARSDK's ARMavlinkMissionItemList: the items of a mission, in order.
package com.parrot.arsdk.armavlink;

import java.util.ArrayList;
import java.util.List;

public class ARMavlinkMissionItemList {

    final List<ARMavlinkMissionItem> mItems = new ArrayList<>();

    public int getSize() {
        return mItems.size();
    }

    public ARMavlinkMissionItem getMissionItem(int index) {
        return mItems.get(index);
    }
}
