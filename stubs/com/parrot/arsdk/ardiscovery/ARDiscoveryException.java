// Stand-in for the Parrot ARSDK's ARDiscoveryException: a discovery device that can't be made.
package com.parrot.arsdk.ardiscovery;

public class ARDiscoveryException extends Exception {
}
