// Stand-in for the Parrot ARSDK's ARControllerArgumentDictionary: one event's arguments by their argument keys.
package com.parrot.arsdk.arcontroller;

import java.util.HashMap;

public class ARControllerArgumentDictionary<V> extends HashMap<String, V> {
}
