/*
 * Exposes native methods to the React Native JavaScript side. Each method looks up the running
 * MainActivity through its static accessor and forwards the call to that activity's playerService,
 * so the activity and its service must exist before any of these are invoked. Hydration is
 * coordinated here: requestInitialState asks JavaScript for state when the service has none, and
 * updateStateFromClient marks the service hydrated when that state arrives.
 */
package com.lantaza.asoftmurmur;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BridgeModule extends ReactContextBaseJavaModule {
    BridgeModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript finds this module by the returned name, so changing it breaks every call from
        // the client side.
        return "BridgeModule";
    }

    @ReactMethod
    public void startService() {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        // Hands the current React context to the Controller, which passes it on to Broadcaster;
        // until this runs, Broadcaster's guarded senders drop their events.
        activity.playerService.controller.updateReactContext(getReactApplicationContext());
    }

    @ReactMethod
    public void stopService() {
    }

    @ReactMethod
    public void requestInitialState() {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.updateClientFromExistingService(true);
        // A service that has not yet received client state sends the requestHydration event,
        // asking the client for its state.
        if (!activity.playerService.hydrated) {
            activity.playerService.controller.mBroadcaster.requestHydration();
        }
    }

    @ReactMethod
    public void updateStateFromClient(String updatedState){
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        // Hydrated is set before the payload is applied, so later requestInitialState calls stop
        // asking the client for state even if applying this payload throws.
        activity.playerService.hydrated = true;
        activity.playerService.updateStateFromClient(updatedState);
    }

    @ReactMethod
    public void updateSoundVolumeFromUserInteraction(String sound, double double_volume) {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.updateSoundVolumeFromUserInteraction(sound, double_volume);
    }

    @ReactMethod
    public void updateIsPlayingFromUserInteraction(Boolean isPlaying) {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.updateIsPlayingFromUserInteraction(isPlaying);
    }

    @ReactMethod
    public void updateMeanderFromUserInteraction(Boolean isActive) {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.updateMeanderFromUserInteraction(isActive);
    }

    @ReactMethod
    public void updateTimerFromUserinteraction(String timerData) {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.updateTimerFromUserinteraction(timerData);
    }

    @ReactMethod
    public void testAuth() {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
    }

    @ReactMethod
    public void requestSignInEmail(String email) {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.requestSignInEmail(email);
    }

    @ReactMethod
    public void logPayloadFromReactToNative(String payload, String name) {
    }

    @ReactMethod
    public void loadMix(String name) {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.loadMix(name);
    }

    @ReactMethod
    public void unstageSound(String sound) {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.unstageSound(sound);
    }

    @ReactMethod
    public void stageSound(String sound) {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.stageSound(sound);
    }

    @ReactMethod
    public void setGreedyAudio(Boolean greedyAudio){
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.setGreedyAudio(greedyAudio);
    }

    @ReactMethod
    public void legacyTest() {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.legacyTest();
    }

    @ReactMethod
    public void legacyTestDelete() {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.legacyTestDelete();
    }

    @ReactMethod
    public void recoverMixes() {
        MainActivity activity = (MainActivity) MainActivity.getActivity();
        activity.playerService.recoverMixes();
    }
}
