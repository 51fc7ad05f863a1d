/*
 * Stand-in for React Native's ReactContext: the real bridge needs React Native's native runtime,
 * which does not run on the JVM. Its JavaScript side only records, in order, each event it is sent.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactContext extends ContextWrapper {
    /** One event as the JavaScript side received it. */
    public static final class Event {
        public final String name;
        public final Object params;

        Event(String name, Object params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    /** Every event emitted to the JavaScript side, oldest first. */
    public final List<Event> receivedEvents = new ArrayList<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (eventName, data) -> receivedEvents.add(new Event(eventName, data));

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }
}
