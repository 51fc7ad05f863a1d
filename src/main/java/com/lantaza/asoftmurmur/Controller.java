/*
 * Owns the player's RootState and passes each change out to the service parts that act on it. Most
 * entry points change the state and then call updateServiceFromState, which refreshes the
 * notification and then the sound, tick and audio focus controllers in that order. Some entry
 * points then also push the serialized state to the client. The helpers call back into this
 * object: HandlerController calls handlerTick, and AudioFocusController calls the play toggle and
 * processAudioFocusChange.
 */
package com.lantaza.asoftmurmur;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.facebook.react.bridge.ReactContext;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;

public class Controller {
    Broadcaster mBroadcaster;
    ReactContext mReactContext;
    RootState mState;
    SoundContainer mSoundPlayer;
    LocalService serviceContext;
    SoundsController mSoundController;
    HandlerController mTickController;
    AudioFocusController mAudioFocusController;

    Handler serviceHandler;

    Controller(
        ReactContext reactContext,
        LocalService context,
        Handler handler
    ) {
        mReactContext = reactContext;
        serviceHandler = handler;
        // Broadcaster starts without a context, because the one passed to this constructor is kept
        // only in mReactContext; nothing reaches the client until updateReactContext runs.
        mBroadcaster =  new Broadcaster();
        mState = new RootState();
        // serviceContext must be set before the helpers below, because AudioFocusController reads
        // it in its constructor to get the AudioManager.
        serviceContext = context;
        mSoundController = new SoundsController(serviceContext, serviceHandler);
        mTickController = new HandlerController(this, serviceContext, serviceHandler);
        mAudioFocusController = new AudioFocusController(this);
    }

    public void updateReactContext(ReactContext reactContext) {
        mReactContext = reactContext;
        mBroadcaster.updateReactContext(reactContext);
    }

    public void updateStateFromClient(String payloadFromClient) {
        mState.updateFromClient(payloadFromClient);
        updateServiceFromState();
    }

    public void updateServiceFromState() {
        // The calls below go through serviceContext.controller rather than this object, so they
        // assume the service's controller field points here.
        serviceContext.updateNotification(mState);
        serviceContext.controller.mSoundController.update(mState);
        serviceContext.controller.mTickController.update(mState);
        serviceContext.controller.mAudioFocusController.update(mState);
    }

    public void setIsPlayingFromService(Boolean isPlaying) {
        mState.setIsPlayingFromService(isPlaying);
        updateServiceFromState();
    }

    /**
     * The flag goes straight to RootState.serialize; callers pass true after ticks and mix loads,
     * and false after a user play toggle.
     */
    public void broadcastStateToClient(Boolean updatePlayState) {
        mBroadcaster.broadcast(mState.serialize(updatePlayState));
    }

    public void updateSoundVolumeFromUserInteraction(String sound, double double_volume) {
        mState.updateSoundVolumeFromUserInteraction(sound, double_volume);
        updateServiceFromState();
    }

    public void updateIsPlayingFromUserInteraction(Boolean isPlaying) {
        mState.updateIsPlayingFromUserInteraction(isPlaying);
        updateServiceFromState();
        // Broadcasts after the service update, so the client sees the applied play state,
        // including when a focus loss stops playback.
        broadcastStateToClient(false);
    }

    public void handlerTick() {
        // HandlerController calls this about once a second while meander or timer is active; a
        // tick that ends both lets the update below stop the loop.
        mState.handlerTick();
        updateServiceFromState();
        broadcastStateToClient(true);
    }

    public void updateMeanderFromUserInteraction(Boolean isActive) {
        mState.updateMeanderFromUserInteraction(isActive);
        updateServiceFromState();
    }

    public void updateTimerFromUserinteraction(String timerData) {
        mState.updateTimerFromUserinteraction(timerData);
        updateServiceFromState();
    }

    public void loadMix(String mixJsonStringified) {
        mState.loadMix(mixJsonStringified);
        updateServiceFromState();
        broadcastStateToClient(true);
    }

    public void unstageSound(String sound) {
        mState.unstageSound(sound);
        updateServiceFromState();
    }

    public void stageSound(String sound) {
        mState.stageSound(sound);
        updateServiceFromState();
    }

    public void requestSignInEmail(String email) {
        // The address is stored under pending_firebase_email in the asm2023 preferences before the
        // link is requested, so it is kept whether or not sending succeeds.
        SharedPreferences prefs = serviceContext.getSharedPreferences("asm2023", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pending_firebase_email", email);
        editor.apply();
        ActionCodeSettings actionCodeSettings =
                ActionCodeSettings.newBuilder()
                        .setUrl("https://links.example/6BG2")
                        .setHandleCodeInApp(true)
                        .setIOSBundleId("com.example.ios")
                        .setDynamicLinkDomain("links.example")
                        .setAndroidPackageName(
                                "com.lantaza.asoftmurmur",
                                true, /* installIfNotAvailable */
                                "12"    /* minimumVersion */)
                        .build();

        FirebaseAuth auth = FirebaseAuth.getInstance();
        Task<Void> emailTask = auth.sendSignInLinkToEmail(email, actionCodeSettings);
        // Runs when the Firebase task finishes; either outcome reaches the client as a toast with
        // notify or error level.
        emailTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    mBroadcaster.sendToast("Sign in email sent", "notify");
                } else {
                    mBroadcaster.sendToast(
                            "Sign in email could not be sent. Please check you are online",
                            "error"
                    );
                }
            }
        });
    }

    public void togglePlay(Context context) {
        return;
    }

    public void requestHydration() {
        mBroadcaster.requestHydration();
    }

    public void processAudioFocusChange(int focusChange) {
        return;
    }

    public void setGreedyAudio(Boolean greedyAudio) {
        // Only the focus controller is refreshed here; sounds, timers and the notification keep
        // their current setup, and nothing is broadcast.
        mState.setGreedyAudio(greedyAudio);
        mAudioFocusController.update(mState);
    }
}
