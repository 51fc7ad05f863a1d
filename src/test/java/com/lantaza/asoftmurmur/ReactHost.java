package com.lantaza.asoftmurmur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays Android's and the React host's part under Robolectric: starts MainActivity, lets it bind
 * LocalService, and takes BridgeModule from BridgePackage on a React application context.
 */
class ReactHost {
    final LocalService service;
    final ReactApplicationContext reactContext;
    final BridgeModule bridge;

    ReactHost() {
        Application application = RuntimeEnvironment.getApplication();
        // Android creates the service for BIND_AUTO_CREATE and hands its binder to the activity.
        service = Robolectric.buildService(LocalService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, LocalService.class), service.onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        reactContext = new ReactApplicationContext(application);
        bridge = (BridgeModule) new BridgePackage().createNativeModules(reactContext).get(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets the given number of ticks run, counted by their broadcasts: a tick's delay is less
     * than a second by its run time on the real clock.
     */
    void ticks(int count) {
        int target = received("stateUpdate", "payload").size() + count;
        for (int i = 0; i < count * 20 && received("stateUpdate", "payload").size() < target; i++) {
            idleFor(100);
        }
    }

    List<ReactContext.Event> events() {
        return reactContext.receivedEvents;
    }

    /** The given string param of each event of that name the React side received, in order. */
    List<String> received(String eventName, String param) {
        return events().stream().filter(event -> event.name.equals(eventName))
                .map(event -> ((WritableMap) event.params).getString(param))
                .collect(Collectors.toList());
    }

    StateInstance state() {
        return service.controller.mState.currentState;
    }

    static String sound(String key, double volume, String loadState) {
        return "{\"key\":\"" + key + "\",\"label\":\"" + key + "\",\"volume\":" + volume
                + ",\"loadState\":\"" + loadState + "\"}";
    }

    /** A saved state as the React side keeps it, with two bundled sounds. */
    static String savedState(boolean isPlaying, double rain, double waves) {
        return "{\"isPlaying\":" + isPlaying + ",\"greedyAudio\":true,\"sounds\":{\"rain\":"
                + sound("rain", rain, "bundled") + ",\"waves\":" + sound("waves", waves, "bundled")
                + "}}";
    }
}
