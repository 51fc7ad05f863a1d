/*
 * Plain holder for a named mix, mapping sound keys to integer values.
 */
package com.lantaza.asoftmurmur;

import java.util.HashMap;
import java.util.Map;

public class LegacyMix {
    public String name;
    public Map<String, Integer> sounds = new HashMap<>();
}
