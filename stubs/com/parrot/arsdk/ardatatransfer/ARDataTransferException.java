// Stand-in for the Parrot ARSDK's ARDataTransferException: a transfer that can't be made.
package com.parrot.arsdk.ardatatransfer;

public class ARDataTransferException extends Exception {
}
