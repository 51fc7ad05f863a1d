package com.lantaza.asoftmurmur;

import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and does what its React UI does at start, printing each event the React side
 * receives. Run with: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private ReactHost host;
    private int printed = 0;

    private void print(String call) {
        System.out.println("> " + call);
        for (ReactContext.Event event : host.events().subList(printed, host.events().size())) {
            System.out.println("  " + event);
        }
        printed = host.events().size();
    }

    @Test
    public void start() {
        host = new ReactHost();
        host.bridge.startService();
        host.bridge.requestInitialState();
        print("startService, requestInitialState");
        host.bridge.updateStateFromClient(ReactHost.savedState(false, 0.5, 0.3));
        print("updateStateFromClient");
        host.bridge.updateIsPlayingFromUserInteraction(true);
        print("updateIsPlayingFromUserInteraction(true)");
        host.bridge.updateMeanderFromUserInteraction(true);
        ReactHost.idleFor(4000);
        print("updateMeanderFromUserInteraction(true), 4 s");
        host.bridge.recoverMixes();
        print("recoverMixes");
    }
}
