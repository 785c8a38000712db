// Stand-in for the Parrot ARSDK's ARUTILS_FTP_TYPE_ENUM: which FTP server of the device a link uses.
package com.parrot.arsdk.arutils;

public enum ARUTILS_FTP_TYPE_ENUM {
    eARUTILS_FTP_TYPE_UNKNOWN_ENUM_VALUE,
    ARUTILS_FTP_TYPE_GENERIC,
    ARUTILS_FTP_TYPE_MAX
}
