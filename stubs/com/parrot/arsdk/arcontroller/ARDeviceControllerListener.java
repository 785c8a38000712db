// Stand-in for the Parrot ARSDK's ARDeviceControllerListener: the controller's state, its extension's state and the device's events.
package com.parrot.arsdk.arcontroller;

import com.parrot.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

public interface ARDeviceControllerListener {
    void onStateChanged(ARDeviceController deviceController, ARCONTROLLER_DEVICE_STATE_ENUM newState,
            ARCONTROLLER_ERROR_ENUM error);

    void onExtensionStateChanged(ARDeviceController deviceController, ARCONTROLLER_DEVICE_STATE_ENUM newState,
            ARDISCOVERY_PRODUCT_ENUM product, String name, ARCONTROLLER_ERROR_ENUM error);

    void onCommandReceived(ARDeviceController deviceController, ARCONTROLLER_DICTIONARY_KEY_ENUM commandKey,
            ARControllerDictionary elementDictionary);
}
