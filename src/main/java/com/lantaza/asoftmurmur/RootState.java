/*
 * Tracks the app's playback state as one current StateInstance and changes it by building an
 * edited copy and swapping it in. Each mutator clones currentState, edits the clone, and passes it
 * to respondToUpdate, which stores the old state in prevState and installs the new one. Many user
 * actions also reset the meander and the timer on the clone. handlerTick is the periodic driver:
 * it counts the timer down by one second per call, applies a fade or a start/stop when the timer
 * expires, and moves meander volumes along their 60-tick cycle. State arrives as JSON through Gson
 * and leaves through serialize.
 */
package com.lantaza.asoftmurmur;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class RootState {
    public Boolean receivedInitialStateFromClient = false;
    public StateInstance currentState;

    /**
     * Written only by respondToUpdate; it holds the state that the latest update replaced.
     */
    private StateInstance prevState;
    private String versionName;
    private Gson mGson = new Gson();

    RootState() {
        currentState = new StateInstance();
    }

    /**
     * True whenever a timer is active, even while silent; for example, a "start" timer needs ticks
     * to switch playback on later.
     */
    public Boolean getIsServiceNeeded() {
        if (currentState.isPlaying) return true;
        if (currentState.timer.isActive) return true;
        return false;
    }

    public String serialize(Boolean isForceUpdate) {
        // forceUpdate is true only inside this one JSON string and is cleared again, so
        // serialize(true) emits true but leaves the field false.
        currentState.forceUpdate = isForceUpdate;
        String serialized = mGson.toJson(currentState);
        currentState.forceUpdate = false;
        return serialized;
    }

    public void updateFromClient(String serialized) {
        // Replaces the whole state, nested maps included, with the client's version. A null
        // isPlaying in the JSON makes respondToUpdate throw.
        StateInstance newState = mGson.fromJson(serialized, StateInstance.class);
        respondToUpdate(newState, true);
    }

    public void loadMix(String mixString) {
        // The TypeToken keeps the generic value type, so Gson builds StateSound objects rather
        // than plain maps.
        Type composeType = new TypeToken<Map<String, StateSound>>(){}.getType();
        Map<String, StateSound> sounds = mGson.fromJson(mixString, composeType);
        // The new mix replaces every sound. The meander, the timer and playback are then stopped
        // so that nothing keeps running against the old sounds.
        StateInstance newState = (StateInstance) currentState.clone();
        newState.sounds = sounds;

        newState = resetMeander(newState);
        newState = resetTimer(newState);
        newState.isPlaying = false;
        respondToUpdate(newState, true);
    }

    public void updateSoundVolumeFromUserInteraction(String key, double volume) {
        StateInstance newState = (StateInstance)currentState.clone();
        // The key must already exist in sounds, or this line throws a NullPointerException.
        newState.sounds.get(key).volume = volume;

        // update meander state
        if (newState.meander.isActive) {
            // Sets the meander's base to the new volume and restarts this sound's 60-tick cycle at
            // the current tick, so its drift starts again from zero offset. The key must also
            // exist in the meander map.
            newState.meander.sounds.get(key).baseVolume = volume;
            newState.meander.sounds.get(key).tickOffset = newState.meander.tickCount;
        }

        respondToUpdate(newState, true);
    }

    public void updateIsPlayingFromUserInteraction(Boolean isPlaying) {
        StateInstance newState = (StateInstance)currentState.clone();
        newState.isPlaying = isPlaying;
        newState = resetMeander(newState);
        newState = resetTimer(newState);

        respondToUpdate(newState, true);
    }

    /**
     * Changes and returns the same instance, so callers pass a clone. The per-sound meander data
     * is dropped, and meanderInit must rebuild it.
     */
    private StateInstance resetMeander(StateInstance newState) {
        newState.meander.isActive = false;
        newState.meander.tickCount = 0;
        newState.meander.sounds = new HashMap<String, StateInstance.MeanderSoundState>();
        return newState;
    }

    private StateInstance resetTimer(StateInstance newState) {
        newState.timer.isActive = false;
        newState.timer.secondsLeft = 0;
        return newState;
    }

    public void handlerTick() {
        StateInstance newState = (StateInstance)currentState.clone();

        // The timer runs before the meander, so meanderTick sees the already decremented
        // secondsLeft when it checks the fade-out override.
        if (newState.timer.isActive) newState = timerTick(newState);

        if (newState.meander.isActive) newState = meanderTick(newState);

        respondToUpdate(newState, false);
    }

    private StateInstance timerTick(StateInstance newState) {
        // The count drops before the check, so a timer with 1 second left finishes on this tick.
        // Mode must not be null; an unrecognised mode only counts down.
        newState.timer.secondsLeft -= 1;
        Boolean timerFinished = newState.timer.secondsLeft <= 0;
        if (newState.timer.mode.equals("fadeOut")) {
            newState = fadeTick(newState);
            if (timerFinished) newState.isPlaying = false;
        } else if (newState.timer.mode.equals("start")) {
            if (timerFinished) newState.isPlaying = true;
        } else if (newState.timer.mode.equals("stop")) {
            if (timerFinished) newState.isPlaying = false;
        }

        // Resetting sets isActive to false, so later ticks skip the timer.
        if (timerFinished) newState = resetTimer(newState);

        return newState;

    }

    /**
     * Each tick removes 1/secondsLeft of every volume, so all volumes reach zero on the last tick.
     * For example, volume 0.6 with 3 seconds left at the start of the tick becomes 0.4, then 0.2
     * with 2 left, then 0 with 1 left.
     */
    private StateInstance fadeTick(StateInstance newState) {
        Map<String, StateSound> next = newState.cloneSounds();
        Map<String, StateSound> calculated = new HashMap<String, StateSound>();
        // the seconds left as this tick began, before timerTick counted it down
        double secondsLeft = newState.timer.secondsLeft + 1;

        // stop early if fade is complete
        if (secondsLeft <= 0) return newState;
        // check decrement sound volume
        for (Map.Entry<String, StateSound> setEntry : next.entrySet()) {
            String key = setEntry.getKey();
            StateSound sound = setEntry.getValue();
            double current = sound.volume;
            double normalized = 1f/secondsLeft;
            double desired = current - (normalized * current);

            // treat near-silent volumes as silent
            if (desired < 0.02d) desired = 0;
            StateSound cloned = (StateSound)sound.clone();
            cloned.volume = desired;

            calculated.put(key, cloned);
        }

        newState.sounds = calculated;
        return newState;
    }

    private StateInstance meanderInit(StateInstance newState) {
        // Every sound takes its current volume as its base and starts at offset 0, so all cycles
        // begin together. Each gets a random direction.
        newState.meander = (StateInstance.MeanderState) newState.meander.clone();
        newState.meander.isActive = true;
        newState.meander.tickCount = 0;
        Map<String, StateInstance.MeanderSoundState> m = new HashMap<String, StateInstance.MeanderSoundState>();
        for (Map.Entry<String, StateSound> setEntry : newState.sounds.entrySet())
            m.put(setEntry.getKey(), initMeanderSoundState(setEntry.getValue(), 0, newState));
        newState.meander.sounds = m;
        return newState;
    }

    private StateInstance.MeanderSoundState initMeanderSoundState(StateSound sound, int tickOffset, StateInstance newState) {
        StateInstance.MeanderSoundState ms = newState.new MeanderSoundState();
        ms.key = sound.key;
        ms.baseVolume = sound.volume;
        ms.tickOffset = tickOffset;
        ms.direction = (Math.random() > 0.5) ? "right" : "left";
        return ms;
    }

    private StateInstance meanderTick(StateInstance newState) {
        // In the last 120 seconds of a fade-out, the meander freezes both its volumes and its
        // tickCount, so the fade alone changes the sounds.
        Boolean timerOverridingMeander = newState.timer.isActive && newState.timer.mode.equals("fadeOut") &&
                newState.timer.secondsLeft <= 120;
        if (timerOverridingMeander) return newState;

        StateInstance.MeanderState currentMeanderState = newState.meander;
        StateInstance.MeanderState newMeanderState = (StateInstance.MeanderState) currentMeanderState.clone();
        newMeanderState.tickCount = currentMeanderState.tickCount + 1;


        // start from the current state's sounds; meander volumes are applied below
        Map<String, StateSound> newSounds = currentState.cloneSounds();

        for (Map.Entry<String, StateInstance.MeanderSoundState> setEntry : currentMeanderState.sounds.entrySet()) {
            String key = setEntry.getKey();
            StateInstance.MeanderSoundState meaSound = setEntry.getValue();
            // Every meander key must have a sound entry, or this line throws.
            StateSound meanderedSound = (StateSound) newState.sounds.get(key).clone();
            StateSound currentSound = newSounds.get(key);

            // leave silent sounds alone
            if (currentSound.volume < 0.02) continue;

            double bv = meaSound.baseVolume;
            // timerDiff will be an int from 0-59
            int timerDiff = (currentMeanderState.tickCount - meaSound.tickOffset) % 60;

            // The direction is drawn again once per 60-tick cycle, at tick offset 0, where the
            // drift is zero, so the volume does not jump.
            if (timerDiff == 0) {
                double rand = Math.random();
                newMeanderState.sounds.get(key).direction = rand < 0.5 ? "left" : "right";

            }

            // The peak distance from the base is a third of the headroom when going right, or a
            // third of bv when going left; dividing by 30 gives the step per tick. For example, bv
            // 0.6 going right gives a peak of 0.733 and a step of about 0.00444; going left gives
            // a peak of 0.4 and a step of about 0.00667.
            double modifier = (newMeanderState.sounds.get(key).direction.equals("right")) ?
                    (1 - bv) / 3 + bv : bv / 1.5;
            modifier = Math.abs(bv - modifier) / 30;

            // mirror the second half so the volume returns to its base
            if (timerDiff > 30) {
                // For example, 45 becomes 15, so the offset climbs over ticks 0 to 30 and falls
                // back over ticks 31 to 59.
                timerDiff -= 30;
                timerDiff = 30 - timerDiff;
            }

            modifier = modifier * timerDiff;

            // The volume is computed fresh from bv on each tick, not from the previous tick's
            // volume, so the cycle ends exactly at the base.
            meanderedSound.volume = (newMeanderState.sounds.get(key).direction.equals("right")) ?
                    bv + modifier : bv - modifier;
            // set player properties
            newSounds.put(key, meanderedSound);
        }

        newState.meander = newMeanderState;
        newState.sounds = newSounds;

        return newState;

    }

    /**
     * Changes that come from the service pass false as the UI flag.
     */
    public void setIsPlayingFromService(Boolean isPlaying) {
        StateInstance newState = (StateInstance)currentState.clone();
        newState.isPlaying = isPlaying;
        respondToUpdate(newState, false);
    }

    private void respondToUpdate(StateInstance newState, Boolean wasUiUpdated) {
        // Every change to the state goes through here. The null check runs before the swap, so a
        // bad state never becomes current.
        prevState = currentState;

        // unboxing rejects a null isPlaying
        newState.isPlaying.booleanValue();
        currentState = newState;
    }

    public void updateMeanderFromUserInteraction(Boolean isMeanderActive) {
        // The meander is always cleared first. Turning it on rebuilds it from the current volumes
        // and forces playback on.
        StateInstance newState = resetMeander((StateInstance)currentState.clone());

        if (isMeanderActive) {
            newState = meanderInit(newState);
            newState.isPlaying = true;
        }

        respondToUpdate(newState, true);
    }

    public void updateTimerFromUserinteraction(String serializedTimerState) {
        StateInstance newState = (StateInstance)currentState.clone();
        // The client's JSON replaces the timer wholesale, and its mode must not be null. Only
        // "start" stops playback; every other mode forces playback on, so that a stop or fade
        // timer has sound to act on.
        newState.timer = mGson.fromJson(serializedTimerState, StateInstance.TimerState.class);
        if (newState.timer.mode.equals("start")) {
            // stop playing to reset already expired timers
            newState.isPlaying = false;
            // if starting, also stop an active meander
            newState.meander.isActive = false;
        } else {
            newState.isPlaying = true;

        }
        respondToUpdate(newState, true);
    }

    public void unstageSound(String soundKey) {
        StateInstance newState = (StateInstance)currentState.clone();
        // Adding or removing a sound stops playback and resets the meander and the timer, the same
        // as loading a mix.
        newState.isPlaying = false;

        newState.sounds.remove(soundKey);

        newState = resetMeander(newState);
        newState = resetTimer(newState);

        respondToUpdate(newState, true);
    }

    public void stageSound(String serializedSound) {
        StateInstance newState = (StateInstance)currentState.clone();
        StateSound incomingSound = mGson.fromJson(serializedSound, StateSound.class);
        // Entries are keyed by the sound's own key, so staging a key that already exists replaces
        // its entry.
        newState.sounds.put(incomingSound.key, incomingSound);

        newState = resetMeander(newState);
        newState = resetTimer(newState);

        // staging a sound stops playback
        newState.isPlaying = false;

        respondToUpdate(newState, true);
    }

    public void setGreedyAudio(Boolean isSet) {
        StateInstance newState = (StateInstance)currentState.clone();
        newState.greedyAudio = isSet;
        respondToUpdate(newState, true);
    }
}
