// Stand-in for the Parrot ARSDK's ARUTILS_DESTINATION_ENUM: which device an FTP link reaches.
package com.parrot.arsdk.arutils;

public enum ARUTILS_DESTINATION_ENUM {
    eARUTILS_DESTINATION_UNKNOWN_ENUM_VALUE,
    ARUTILS_DESTINATION_DRONE,
    ARUTILS_DESTINATION_MAX
}
