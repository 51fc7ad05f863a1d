package com.lantaza.asoftmurmur;

import static com.lantaza.asoftmurmur.ReactHost.savedState;
import static com.lantaza.asoftmurmur.ReactHost.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/** What the player service does beside the state: focus, sign-in, legacy mixes, notification, files. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private ReactHost host;

    @Before
    public void start() {
        host = new ReactHost();
        host.bridge.startService();
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) host.service.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void withoutGreedyAudioPlayingTakesFocusAndLosingItPauses() {
        host.bridge.updateStateFromClient(savedState(false, 0.5, 0.3));
        host.bridge.setGreedyAudio(false);
        host.bridge.updateIsPlayingFromUserInteraction(true);
        ShadowAudioManager.AudioFocusRequest request = audioManager().getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(host.state().isPlaying);
        assertTrue(host.service.controller.mSoundController.mSoundPlayers.isEmpty());
    }

    @Test
    public void greedyAudioGivesFocusBackAndPlaysOnThroughALoss() {
        host.bridge.updateStateFromClient(savedState(true, 0.5, 0.3));
        host.bridge.setGreedyAudio(false);
        AudioManager.OnAudioFocusChangeListener listener = audioManager().getLastAudioFocusRequest().listener;
        host.bridge.setGreedyAudio(true);
        assertSame(listener, audioManager().getLastAbandonedAudioFocusListener());

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(host.state().isPlaying);
    }

    @Test
    public void signInKeepsTheAddressAndToastsWhetherTheLinkWasSent() {
        host.bridge.requestSignInEmail("sleeper@example.org");
        ReactHost.idle();
        assertEquals("sleeper@example.org", host.service.getSharedPreferences("asm2023",
                Context.MODE_PRIVATE).getString("pending_firebase_email", null));
        assertEquals(List.of("notify"), host.received("toastFromService", "level"));

        host.bridge.requestSignInEmail("sleeper.example.org");
        ReactHost.idle();
        assertEquals(List.of("notify", "error"), host.received("toastFromService", "level"));
    }

    @Test
    public void legacyMixesAreRecoveredUntilDeleted() {
        host.bridge.recoverMixes();
        host.bridge.legacyTest();
        host.bridge.recoverMixes();
        host.bridge.legacyTestDelete();
        host.bridge.recoverMixes();
        List<String> sent = host.received("legacyMixes", "legacyMixes");
        assertEquals("[]", sent.get(0));
        assertEquals("[]", sent.get(2));
        LegacyMix[] mixes = new Gson().fromJson(sent.get(1), LegacyMix[].class);
        assertEquals(2, mixes.length);
        for (LegacyMix mix : mixes) {
            assertFalse(mix.name.isEmpty());
            assertEquals(2, mix.sounds.size());
        }
    }

    @Test
    public void theServiceIsInTheForegroundWhilePlayingOrATimerRuns() {
        ShadowService service = shadowOf(host.service);
        host.bridge.updateStateFromClient(savedState(false, 0.5, 0.3));
        host.bridge.updateIsPlayingFromUserInteraction(true);
        Notification notification = service.getLastForegroundNotification();
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        host.bridge.updateIsPlayingFromUserInteraction(false);
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
        assertTrue(service.isStoppedBySelf());

        host.bridge.updateTimerFromUserinteraction("{\"mode\":\"start\",\"isActive\":true,\"secondsLeft\":60}");
        assertFalse(service.isForegroundStopped());
        assertEquals("Paused", service.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    /** A mono 8-bit WAV of the given seconds at 8 kHz. */
    private static void writeWav(File file, int seconds) throws IOException {
        int samples = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 60 * Math.sin(i / 10.0)));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
    }

    /** Plays the downloaded sound "creek", a 6 s main track, until its player is ready. */
    private ExoPlayer playCreekUntilReady() throws Exception {
        writeWav(new File(host.service.getFilesDir(), "sounds/creek/main.mp3"), 6);
        host.bridge.updateStateFromClient("{\"isPlaying\":false,\"sounds\":{\"creek\":"
                + sound("creek", 0.5, "downloaded") + "}}");
        host.bridge.updateIsPlayingFromUserInteraction(true);
        SoundContainer creek = host.service.controller.mSoundController.mSoundPlayers.get(0);
        Field field = SoundContainer.class.getDeclaredField("exoMainPlayer");
        field.setAccessible(true);
        ExoPlayer player = null;
        for (int i = 0; i < 500 && (player == null || player.getPlaybackState() != Player.STATE_READY); i++) {
            ReactHost.idleFor(10);
            player = (ExoPlayer) field.get(creek);
            Thread.sleep(10);
        }
        return player;
    }

    /** Lets the player's own thread and the main looper run for about the given time. */
    private static void run(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 10; i++) {
            ReactHost.idleFor(10);
            Thread.sleep(10);
        }
    }

    @Test
    public void aDownloadedSoundPlaysFromTheFilesFolder() throws Exception {
        ExoPlayer player = playCreekUntilReady();
        assertNotNull(player);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(6000, player.getDuration());
    }

    @Test
    public void theGlueStartsOnceAtItsPointAfterTheMainTrackIsReadyAgain() throws Exception {
        int[] posts = {0};
        host.service.controller.mSoundController.mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                posts[0]++;
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        };
        ExoPlayer player = playCreekUntilReady();
        player.pause();
        // a seek rebuffers, so the main player is ready once more
        player.seekTo(0);
        run(300);
        assertEquals(1, posts[0]);
        // 5 s and 80 ms before the end of the 6 s track, where the glue starts
        player.seekTo(920);
        run(300);
        assertEquals(2, posts[0]);
    }
}
