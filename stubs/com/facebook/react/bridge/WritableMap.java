/*
 * Stand-in for React Native's WritableMap: the string entries of an event's params, in the order
 * they were put.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain class holding only string entries; React Native's WritableMap is an interface with typed
 * puts.
 */
public class WritableMap {
    private final Map<String, String> entries = new LinkedHashMap<>();

    public void putString(String key, String value) {
        entries.put(key, value);
    }

    public String getString(String key) {
        return entries.get(key);
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
