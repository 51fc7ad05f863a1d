package com.lantaza.asoftmurmur;

import static com.lantaza.asoftmurmur.ReactHost.savedState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Meander and the timer, which run on the service's one-second ticks. */
@RunWith(RobolectricTestRunner.class)
public class TickTest {
    private ReactHost host;

    @Before
    public void start() {
        host = new ReactHost();
        host.bridge.startService();
    }

    private void timer(String mode, int secondsLeft) {
        host.bridge.updateTimerFromUserinteraction("{\"mode\":\"" + mode
                + "\",\"isActive\":true,\"secondsLeft\":" + secondsLeft + "}");
    }

    private double rain() {
        return host.state().sounds.get("rain").volume;
    }

    private int broadcasts() {
        return host.received("stateUpdate", "payload").size();
    }

    @Test
    public void meanderMovesVolumesAboutTheirBaseUntilTurnedOff() {
        host.bridge.updateStateFromClient(savedState(false, 0.5, 0.3));
        host.bridge.updateMeanderFromUserInteraction(true);
        assertTrue(host.state().isPlaying);
        host.ticks(1);
        assertEquals(0.5, rain(), 0);
        host.ticks(1);
        assertEquals(0.5 / 90, Math.abs(rain() - 0.5), 1e-9);
        assertEquals(2, broadcasts());

        host.bridge.updateMeanderFromUserInteraction(false);
        ReactHost.idleFor(5000);
        assertEquals(2, broadcasts());
    }

    @Test
    public void meanderPeaksHalfWayThroughItsSixtyTickCycleAndReturnsToBase() {
        host.bridge.updateStateFromClient(savedState(true, 0.5, 0.3));
        host.bridge.updateMeanderFromUserInteraction(true);
        host.ticks(31);
        assertEquals(0.5 / 3, Math.abs(rain() - 0.5), 1e-9);
        host.ticks(15);
        assertEquals(0.5 / 6, Math.abs(rain() - 0.5), 1e-9);
        host.ticks(15);
        assertEquals(0.5, rain(), 1e-9);
    }

    @Test
    public void stopTimerStopsPlaybackWhenItRunsOutAndTheTicksEnd() {
        host.bridge.updateStateFromClient(savedState(false, 0.5, 0.3));
        timer("stop", 3);
        host.ticks(2);
        assertTrue(host.state().isPlaying);
        host.ticks(1);
        assertFalse(host.state().isPlaying);
        assertFalse(host.state().timer.isActive);
        assertTrue(host.service.controller.mSoundController.mSoundPlayers.isEmpty());
        int ticks = broadcasts();
        ReactHost.idleFor(5000);
        assertEquals(ticks, broadcasts());
    }

    @Test
    public void startTimerStartsPlaybackWhenItRunsOut() {
        host.bridge.updateStateFromClient(savedState(true, 0.5, 0.3));
        timer("start", 2);
        assertFalse(host.state().isPlaying);
        host.ticks(2);
        assertTrue(host.state().isPlaying);
        assertEquals(2, host.service.controller.mSoundController.mSoundPlayers.size());
    }

    @Test
    public void fadeOutTimerFadesToSilenceStepByStepThenStops() {
        host.bridge.updateStateFromClient(savedState(true, 0.6, 0.3));
        timer("fadeOut", 3);
        host.ticks(1);
        assertEquals(0.4, rain(), 1e-9);
        host.ticks(1);
        assertEquals(0.2, rain(), 1e-9);
        assertTrue(host.state().isPlaying);
        host.ticks(1);
        assertEquals(0, rain(), 0);
        assertFalse(host.state().isPlaying);
    }

    @Test
    public void aTimerLoadedAtZeroEndsOnItsNextTick() {
        host.bridge.updateStateFromClient(savedState(false, 0.5, 0.3));
        timer("stop", 0);
        assertTrue(host.state().isPlaying);
        host.ticks(1);
        assertFalse(host.state().isPlaying);
        assertFalse(host.state().timer.isActive);
    }

    @Test
    public void meanderPausesInTheLastTwoMinutesOfAFade() {
        host.bridge.updateStateFromClient(savedState(true, 0.5, 0.3));
        host.bridge.updateMeanderFromUserInteraction(true);
        timer("fadeOut", 200);
        host.ticks(2);
        assertEquals(2, (int) host.state().meander.tickCount);

        timer("fadeOut", 100);
        double before = rain();
        host.ticks(1);
        assertEquals(2, (int) host.state().meander.tickCount);
        assertEquals(before * 0.99, rain(), 1e-9);
    }
}
