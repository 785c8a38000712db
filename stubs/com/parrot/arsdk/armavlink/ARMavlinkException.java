// Stand-in for the Parrot ARSDK's ARMavlinkException: a mission file that can't be read.
package com.parrot.arsdk.armavlink;

public class ARMavlinkException extends Exception {

    public ARMavlinkException(String message) {
        super(message);
    }
}
