// Stand-in for the Parrot ARSDK's ARCONTROLLER_ERROR_ENUM: the results of the controller's calls.
package com.parrot.arsdk.arcontroller;

public enum ARCONTROLLER_ERROR_ENUM {
    eARCONTROLLER_ERROR_UNKNOWN_ENUM_VALUE,
    ARCONTROLLER_OK,
    /**
     * The SDK defines many more error values than these three.
     */
    ARCONTROLLER_ERROR_STATE
}
