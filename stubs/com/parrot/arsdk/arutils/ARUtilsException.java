// Stand-in for the Parrot ARSDK's ARUtilsException: an FTP link that can't be made.
package com.parrot.arsdk.arutils;

public class ARUtilsException extends Exception {
}
