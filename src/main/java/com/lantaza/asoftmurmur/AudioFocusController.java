/*
 * Keeps Android audio focus in step with the play state: in non-greedy mode it requests permanent
 * music focus while playing, and in greedy mode or when stopped it gives focus back. Controller
 * calls update after each state change, and the focus listener reports every change back to
 * Controller.
 */
package com.lantaza.asoftmurmur;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusController {
    private AudioManager mAudioManager;
    public Boolean hasAudioFocus = false;
    private Boolean mGreedyAudio = true;
    Controller mController;

    /**
     * The same listener instance is passed to both the request and the abandon calls, since
     * AudioManager matches an abandon to its request by listener.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
        new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    hasAudioFocus = false;
                    // On permanent loss in non-greedy mode, playback is stopped through
                    // Controller, which calls update again; hasAudioFocus is already false by
                    // then, so that pass does not abandon again.
                    if (!mGreedyAudio) {
                        mController.updateIsPlayingFromUserInteraction(false);
                    }
                }
                mController.processAudioFocusChange(focusChange);
            }
        };

    AudioFocusController(Controller controller) {
        mController = controller;
        // Controller must set serviceContext before building this object, as its constructor does.
        Context context = mController.serviceContext;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void update(RootState state) {
        mGreedyAudio = state.currentState.greedyAudio;
        // Switching to greedy, or stopping, gives focus back, so other apps are not held silent.
        if ((mGreedyAudio || !state.currentState.isPlaying) && hasAudioFocus) {
            mAudioManager.abandonAudioFocus(audioFocusChangeListener);
            hasAudioFocus = false;
        }
        if (!mGreedyAudio) {
            if (state.currentState.isPlaying && !hasAudioFocus) {
                // request focus
                hasAudioFocus = mAudioManager.requestAudioFocus(
                    audioFocusChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        }
    }
}
