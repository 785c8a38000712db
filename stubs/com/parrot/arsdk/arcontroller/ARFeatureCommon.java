// Stand-in for the Parrot ARSDK's ARFeatureCommon: the argument keys of the common events, and the common commands, each kept by the device controller.
package com.parrot.arsdk.arcontroller;

import com.parrot.arsdk.arcommands.ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM;

public class ARFeatureCommon {
    public static final String ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_BATTERYSTATECHANGED_PERCENT = "arcontroller_dictionary_key_common_commonstate_batterystatechanged_percent";
    public static final String ARCONTROLLER_DICTIONARY_KEY_COMMON_COMMONSTATE_WIFISIGNALCHANGED_RSSI = "arcontroller_dictionary_key_common_commonstate_wifisignalchanged_rssi";
    public static final String ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_STATE = "arcontroller_dictionary_key_common_mavlinkstate_mavlinkfileplayingstatechanged_state";
    public static final String ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKFILEPLAYINGSTATECHANGED_FILEPATH = "arcontroller_dictionary_key_common_mavlinkstate_mavlinkfileplayingstatechanged_filepath";
    public static final String ARCONTROLLER_DICTIONARY_KEY_COMMON_MAVLINKSTATE_MAVLINKPLAYERRORSTATECHANGED_ERROR = "arcontroller_dictionary_key_common_mavlinkstate_mavlinkplayerrorstatechanged_error";
    public static final String ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_COMPONENT = "arcontroller_dictionary_key_common_flightplanstate_componentstatelistchanged_component";
    public static final String ARCONTROLLER_DICTIONARY_KEY_COMMON_FLIGHTPLANSTATE_COMPONENTSTATELISTCHANGED_STATE = "arcontroller_dictionary_key_common_flightplanstate_componentstatelistchanged_state";

    private final ARDeviceController mDeviceController;

    ARFeatureCommon(ARDeviceController deviceController) {
        mDeviceController = deviceController;
    }

    public ARCONTROLLER_ERROR_ENUM sendMavlinkStart(String filepath, ARCOMMANDS_COMMON_MAVLINK_START_TYPE_ENUM type) {
        return mDeviceController.send("sendMavlinkStart", filepath, type);
    }

    public ARCONTROLLER_ERROR_ENUM sendMavlinkStop() {
        return mDeviceController.send("sendMavlinkStop");
    }
}
