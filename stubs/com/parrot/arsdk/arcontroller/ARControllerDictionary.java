// Stand-in for the Parrot ARSDK's ARControllerDictionary: an event's argument dictionaries, under the single key or one per list element.
package com.parrot.arsdk.arcontroller;

import java.util.HashMap;

public class ARControllerDictionary extends HashMap<String, ARControllerArgumentDictionary<Object>> {
    public static final String ARCONTROLLER_DICTIONARY_SINGLE_KEY = "arcontroller_dictionary_single_key";
}
