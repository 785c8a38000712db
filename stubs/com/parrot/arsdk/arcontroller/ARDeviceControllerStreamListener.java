// Stand-in for the Parrot ARSDK's ARDeviceControllerStreamListener: the video stream's codec and frames.
package com.parrot.arsdk.arcontroller;

/**
 * The SDK's interface also has onFrameTimeout, which this one leaves out.
 */
public interface ARDeviceControllerStreamListener {
    ARCONTROLLER_ERROR_ENUM configureDecoder(ARDeviceController deviceController, ARControllerCodec codec);

    ARCONTROLLER_ERROR_ENUM onFrameReceived(ARDeviceController deviceController, ARFrame frame);
}
