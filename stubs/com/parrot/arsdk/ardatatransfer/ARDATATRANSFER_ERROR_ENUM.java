// Stand-in for the Parrot ARSDK's ARDATATRANSFER_ERROR_ENUM: the results of a transfer.
package com.parrot.arsdk.ardatatransfer;

public enum ARDATATRANSFER_ERROR_ENUM {
    eARDATATRANSFER_ERROR_UNKNOWN_ENUM_VALUE,
    ARDATATRANSFER_OK,
    ARDATATRANSFER_ERROR
}
