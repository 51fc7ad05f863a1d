/*
 * Stand-in for React Native's ReactContextBaseJavaModule: a native module holding the React
 * application context it was made on.
 */
package com.facebook.react.bridge;

/**
 * A plain class holding only string entries; React Native's WritableMap is an interface with typed
 * puts.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }
}
