package com.lantaza.asoftmurmur;

import static com.lantaza.asoftmurmur.ReactHost.savedState;
import static com.lantaza.asoftmurmur.ReactHost.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The calls through which the React side reads and changes the state, and the players it gets. */
@RunWith(RobolectricTestRunner.class)
public class BridgeStateTest {
    private ReactHost host;

    @Before
    public void start() {
        host = new ReactHost();
        host.bridge.startService();
    }

    private List<String> playerKeys() {
        return host.service.controller.mSoundController.mSoundPlayers.stream()
                .map(player -> player.soundKey).sorted().collect(Collectors.toList());
    }

    private String lastStatePayload() {
        List<String> payloads = host.received("stateUpdate", "payload");
        return payloads.get(payloads.size() - 1);
    }

    @Test
    public void startAsksForHydrationUntilTheClientSendsItsState() {
        host.bridge.requestInitialState();
        assertEquals(List.of("stateUpdate", "versionName", "requestHydration"),
                host.events().stream().map(event -> event.name).collect(Collectors.toList()));
        assertEquals(List.of(MainActivity.VERSION_NAME), host.received("versionName", "versionName"));

        host.bridge.updateStateFromClient(savedState(false, 0.5, 0.3));
        host.bridge.requestInitialState();
        assertEquals(1, host.received("requestHydration", "payload").size());
        assertTrue(lastStatePayload().contains("\"forceUpdate\":true"));
        assertTrue(lastStatePayload().contains("\"waves\""));
    }

    @Test
    public void hydratingAPlayingStateMakesAPlayerForEachAudibleSoundOnly() {
        host.bridge.updateStateFromClient(savedState(true, 0.5, 0.01));
        assertEquals(List.of("rain"), playerKeys());
    }

    @Test
    public void stagingOrUnstagingASoundStopsPlaybackAndResetsMeanderAndTimer() {
        host.bridge.updateStateFromClient(savedState(false, 0.5, 0.3));
        host.bridge.updateMeanderFromUserInteraction(true);
        host.bridge.updateTimerFromUserinteraction("{\"mode\":\"stop\",\"isActive\":true,\"secondsLeft\":60}");
        host.bridge.stageSound(sound("birds", 0.4, "bundled"));
        assertEquals(Set.of("rain", "waves", "birds"), host.state().sounds.keySet());
        assertFalse(host.state().isPlaying);
        assertFalse(host.state().meander.isActive);
        assertFalse(host.state().timer.isActive);
        assertEquals(List.of(), playerKeys());

        host.bridge.updateMeanderFromUserInteraction(true);
        host.bridge.updateTimerFromUserinteraction("{\"mode\":\"stop\",\"isActive\":true,\"secondsLeft\":60}");
        host.bridge.unstageSound("rain");
        assertEquals(Set.of("waves", "birds"), host.state().sounds.keySet());
        assertFalse(host.state().isPlaying);
        assertFalse(host.state().meander.isActive);
        assertEquals(0, host.state().timer.secondsLeft);
    }

    @Test
    public void aVolumeSetWhileMeanderingBecomesThatSoundsBase() {
        host.bridge.updateStateFromClient(savedState(true, 0.5, 0.3));
        host.bridge.updateSoundVolumeFromUserInteraction("rain", 0.8);
        assertEquals(0.8, host.state().sounds.get("rain").volume, 0);

        host.bridge.updateMeanderFromUserInteraction(true);
        host.ticks(3);
        host.bridge.updateSoundVolumeFromUserInteraction("rain", 0.5);
        assertEquals(0.5, host.state().meander.sounds.get("rain").baseVolume, 0);
        host.ticks(1);
        assertEquals(0.5, host.state().sounds.get("rain").volume, 1e-9);
        host.ticks(1);
        assertEquals(0.5 / 90, Math.abs(host.state().sounds.get("rain").volume - 0.5), 1e-9);
    }

    @Test
    public void playMakesThePlayersAndPauseRemovesThem() {
        host.bridge.updateStateFromClient(savedState(false, 0.5, 0.3));
        host.bridge.updateIsPlayingFromUserInteraction(true);
        assertEquals(List.of("rain", "waves"), playerKeys());
        assertTrue(lastStatePayload().contains("\"isPlaying\":true"));

        host.bridge.updateIsPlayingFromUserInteraction(false);
        assertEquals(List.of(), playerKeys());
        assertTrue(lastStatePayload().contains("\"isPlaying\":false"));
    }

    @Test
    public void eachAudibleSoundKeepsOnePlayerAsVolumesChange() {
        host.bridge.updateStateFromClient(savedState(true, 0.5, 0.3));
        SoundContainer rain = host.service.controller.mSoundController.mSoundPlayers.get(0);
        host.bridge.updateSoundVolumeFromUserInteraction("rain", 0.6);
        assertEquals(List.of("rain", "waves"), playerKeys());
        host.bridge.updateSoundVolumeFromUserInteraction("waves", 0.01);
        assertEquals(List.of("rain"), playerKeys());
        host.bridge.updateSoundVolumeFromUserInteraction("waves", 0.4);
        assertEquals(List.of("rain", "waves"), playerKeys());
        assertTrue(host.service.controller.mSoundController.mSoundPlayers.contains(rain));
    }

    @Test
    public void loadingAMixReplacesTheSoundsStopsAndBroadcasts() {
        host.bridge.updateStateFromClient(savedState(true, 0.5, 0.3));
        host.bridge.loadMix("{\"birds\":" + sound("birds", 0.6, "bundled") + "}");
        assertEquals(Set.of("birds"), host.state().sounds.keySet());
        assertFalse(host.state().isPlaying);
        assertEquals(List.of(), playerKeys());
        assertTrue(lastStatePayload().contains("\"birds\""));
    }
}
