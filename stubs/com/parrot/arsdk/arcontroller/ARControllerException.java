// Stand-in for the Parrot ARSDK's ARControllerException: a device controller that can't be made.
package com.parrot.arsdk.arcontroller;

public class ARControllerException extends Exception {
}
