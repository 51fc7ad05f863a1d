/*
 * Stand-in for React Native's ReactPackage: how an app registers its native modules with the host.
 */
package com.facebook.react.bridge;

import java.util.List;

/**
 * Lacks createViewManagers, which React Native's ReactPackage also declares.
 */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
