/*
 * Holds one snapshot of the state as plain public fields that Gson reads and writes. clone makes a
 * deep copy of the meander, the timer and the sound map, so RootState can edit a copy without
 * touching currentState. Boolean and String fields are shared between copies.
 */
package com.lantaza.asoftmurmur;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class StateInstance implements Cloneable {
    public Boolean forceUpdate;
    public Boolean isPlaying;
    public Map<String, StateSound> sounds;
    public Boolean serviceExistedOnUiStart;
    public MeanderState meander;
    public TimerState timer;
    public Boolean greedyAudio;

    public StateInstance() {
        serviceExistedOnUiStart = false;
        isPlaying = false;
        forceUpdate = false;
        meander = new MeanderState();
        timer = new TimerState();
        greedyAudio = true;
    }

    /**
     * CloneNotSupportedException cannot occur here because the class is Cloneable; the fallback
     * only satisfies the checked exception.
     */
    @Override
    public Object clone() {
        StateInstance cloned;
        try {
             cloned = (StateInstance)super.clone();
             cloned.meander = (MeanderState)cloned.meander.clone();
             cloned.timer = (TimerState)cloned.timer.clone();
             cloned.sounds = cloned.cloneSounds();
        } catch (CloneNotSupportedException e) {
            cloned = new StateInstance();
        }

        return cloned;
    }

    public Map<String, StateSound> cloneSounds() {
        Map<String, StateSound> cloned = new HashMap<>();
        // A null sounds map yields an empty copy rather than an exception.
        Map<String, StateSound> src = (Objects.isNull(this.sounds)) ? new HashMap<>() : this.sounds;

        for (Map.Entry<String, StateSound> setEntry : src.entrySet()) {
            String key = setEntry.getKey();
            StateSound sound = setEntry.getValue();
            cloned.put(key, (StateSound)sound.clone());
        }

        return cloned;
    }

    /**
     * An inner, non-static class; super.clone keeps the original enclosing-instance reference.
     */
    public class MeanderState implements Cloneable {
        public Boolean isActive;
        public Map<String, MeanderSoundState> sounds;
        public Integer tickCount;

        public MeanderState() {
            isActive = false;
            sounds = new HashMap<String, MeanderSoundState>();
            tickCount = 0;
        }

        @Override
        public Object clone() {
            MeanderState cloned;
            try {
                cloned = (MeanderState) super.clone();
                Map<String, MeanderSoundState> m = new HashMap<>();
                // A null sounds map is replaced with an empty one on the source itself.
                if (Objects.isNull(this.sounds)) this.sounds = new HashMap<>();
                for (Map.Entry<String, MeanderSoundState> setEntry : this.sounds.entrySet()) {
                    String key = setEntry.getKey();
                    MeanderSoundState soundState = setEntry.getValue();
                    m.put(key, (MeanderSoundState) soundState.clone());
                }

                cloned.sounds = m;
            } catch (CloneNotSupportedException e) {
                cloned = new MeanderState();
            }

            return cloned;
        }

    }

    public class MeanderSoundState implements Cloneable {
        public double baseVolume;
        public String key;
        public String direction;
        public Integer tickOffset;
        Random random;
        /**
         * Each new instance picks a random direction, which meanderInit overwrites anyway.
         */
        MeanderSoundState() {
            random = new Random();
            if (random.nextDouble() >= 0.5d) direction = "right";
            else direction = "left";
        }

        @Override
        public Object clone() {
            MeanderSoundState cloned;
            try {
                cloned = (MeanderSoundState)super.clone();
            } catch (CloneNotSupportedException e) {
                cloned = new MeanderSoundState();
            }

            return cloned;
        }
    }

    /**
     * A static nested class, so Gson can build it from JSON without an enclosing StateInstance.
     */
    public static class TimerState implements Cloneable {
        // can be "stop", "start", or "fadeOut"
        public String mode;
        public Boolean isActive;
        public long secondsLeft;
        public TimerState() {
            isActive = false;
            secondsLeft = 0;
        }

        @Override
        public Object clone() {
            TimerState cloned;
            try {
                cloned = (TimerState)super.clone();
            } catch (CloneNotSupportedException e) {
                cloned = new TimerState();
            }

            return cloned;
        }
    }


}
