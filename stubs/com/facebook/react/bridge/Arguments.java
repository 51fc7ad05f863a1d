/*
 * Stand-in for React Native's Arguments: makes the maps sent as event params.
 */
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
