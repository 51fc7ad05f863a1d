/*
 * Keeps one SoundContainer per audible sound in sync with the RootState, in two passes. The first
 * pass matches each active sound to a player by key, updates its volume, or creates a player when
 * none matches. The second pass destroys and removes every player whose key is no longer active.
 * Matching compares every pair, which is fine for short lists.
 */
package com.lantaza.asoftmurmur;

import android.os.Handler;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

public class SoundsController {
    ArrayList<SoundContainer> mSoundPlayers;
    Gson gson;
    LocalService serviceContext;
    Handler mHandler;
    SoundsController(LocalService serviceContext, Handler handler) {
        mSoundPlayers = new ArrayList<>();
        gson = new Gson();
        this.serviceContext = serviceContext;
        this.mHandler = handler;
    }

    public void update(RootState rootState) {
        ArrayList<StateSound> sounds = getActiveSounds(rootState);

        // 1. if we don't have a player for any of the sounds, add one
        for (int i = 0; i < sounds.size(); i++) {
            StateSound sound = sounds.get(i);
            Boolean foundMatch = false;
            for (int j = 0; j < mSoundPlayers.size(); j++) {
                if (mSoundPlayers.get(j).soundKey.equals(sound.key)) {
                    foundMatch = true;
                    mSoundPlayers.get(j).update(sound);
                    break;
                }
            }

            if (!foundMatch) {
                mSoundPlayers.add(new SoundContainer(serviceContext, mHandler, sound));
            }

        }

        // 2. if we have any players for sounds that aren't in the list, delete them
        if (mSoundPlayers.size() > 0) {
            // The loop walks backwards, so remove(i) never shifts entries that have not been
            // checked yet.
            for (int i = mSoundPlayers.size() - 1; i >= 0; i--) {
                Boolean foundMatch = false;
                for (int j = 0; j < sounds.size(); j++) {
                    if (mSoundPlayers.get(i).soundKey.equals(sounds.get(j).key)) {
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    // destroy is called before removal, so the players are released and not just
                    // dropped from the list.
                    mSoundPlayers.get(i).destroy();
                    mSoundPlayers.remove(i);
                }
            }
        }
    }

    private ArrayList<StateSound> getActiveSounds(RootState rootState) {
        StateInstance state = rootState.currentState;
        Map<String, StateSound> sounds = state.sounds;
        ArrayList<StateSound> active = new ArrayList<>();
        // Stopped playback returns an empty list, so update destroys every player. Volumes below
        // 0.02 count as silent, the same cutoff that linearToLogValue maps to 0.
        if (!state.isPlaying) return active;
        for (Map.Entry<String, StateSound> entry : sounds.entrySet()) {
            StateSound value = entry.getValue();
            if (value.volume >= 0.02) active.add(value);
        }
        return active;
    }
}
