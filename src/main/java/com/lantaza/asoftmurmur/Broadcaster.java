/*
 * Sends named events with string payloads from native code to the JavaScript side through React
 * Native's device event emitter. The React context is set later through updateReactContext. Every
 * sender except requestHydration returns silently while that context is still null, so events sent
 * before then are lost. Each event wraps its data in a fresh map, mostly under a payload key.
 */
package com.lantaza.asoftmurmur;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Objects;

public class Broadcaster {
    private int listenerCount = 0;
    ReactContext mReactContext;

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params
    ) {
        // Emits on whichever context the caller passes; every call in this class passes the stored
        // mReactContext.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void addListener(String eventName) {
        listenerCount += 1;
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        listenerCount -= count;
    }

    public void updateReactContext(ReactContext reactContext) {
        mReactContext = reactContext;
    }

    public void sendTestMessage() {
        if (Objects.isNull(mReactContext)) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("someTestProperty", "someValue");
        sendEvent(mReactContext, "EventReminder", params);
    }

    public void broadcast(String payload) {
        if (Objects.isNull(mReactContext)) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("payload", payload);
        // The whole serialized state travels as one string under the stateUpdate event.
        sendEvent(mReactContext, "stateUpdate", params);
    }

    public void requestHydration() {
        WritableMap params = Arguments.createMap();
        // The payload is an empty string; the event name alone carries the request.
        params.putString("payload", "");
        sendEvent(mReactContext, "requestHydration", params);
    }

    public void sendToast(String payload, String level) {
        if (Objects.isNull(mReactContext)) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("payload", payload);
        params.putString("level", level);
        sendEvent(mReactContext, "toastFromService", params);
    }

    public void setSignInLinkPendingStatus(String payload) {
        if (Objects.isNull(mReactContext)) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("payload", payload);
        sendEvent(mReactContext, "signInLinkPendingListener", params);
    }

    public void setLegacyIapStatus(boolean payload) {
        if (Objects.isNull(mReactContext)) {
            return;
        }
        WritableMap params = Arguments.createMap();
        // The boolean is sent as the string true or false, so the receiver must compare strings.
        params.putString("payload", String.valueOf(payload));
        sendEvent(mReactContext, "legacyIapStatusListener", params);
    }

    public void setVersionName() {
        if (Objects.isNull(mReactContext)) {
            return;
        }
        WritableMap params = Arguments.createMap();
        // Reads the version from MainActivity's static field rather than taking it as an argument.
        params.putString("versionName", MainActivity.VERSION_NAME);
        sendEvent(mReactContext, "versionName", params);
    }

    public void sendLegacyMixes(String payload) {
        if (Objects.isNull(mReactContext)) {
            return;
        }
        WritableMap params = Arguments.createMap();
        params.putString("legacyMixes", payload);
        sendEvent(mReactContext, "legacyMixes", params);
    }
}
