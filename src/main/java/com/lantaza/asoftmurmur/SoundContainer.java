/*
 * Plays one sound as a looping ExoPlayer, plus short "glue" players that start near the end of
 * each loop. Every player call is posted to the given Handler, so the player fields are touched
 * only on that handler's thread. The main player starts 5 seconds into the track and repeats. Once
 * it is ready, it schedules a message that stays in place and, on each pass, starts a new glue
 * player from the glue file. The volume is stored after a log mapping and is applied to whichever
 * players exist. Sources are bundled raw resources or files in the app's files directory, chosen
 * by loadState.
 */
package com.lantaza.asoftmurmur;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.Objects;

public class SoundContainer {
    private float internalVolume;
    private ExoPlayer exoMainPlayer;
    private ExoPlayer exoGluePlayer;
    private Context mContext;
    private Handler handler;
    private StateSound initialState;
    public String soundKey;

    /**
     * Extra milliseconds taken off the glue start time. transitionDuration (5000 ms) serves as
     * both the main player's start offset and the lead time before the end.
     */
    private static int arbitraryTransitionFudgeFactor = 80;
    private static int transitionDuration = 5 * 1000;

    SoundContainer(Context mContext, Handler handler, StateSound sound) {
        this.handler = handler;
        this.mContext = mContext;
        this.initialState = sound;
        // The first volume is mapped here, before the player exists, so initializePlayer can apply
        // it at once.
        internalVolume = linearToLogValue((float)sound.volume);
        soundKey = this.initialState.key;
        initializePlayer();
    }

    private void initializePlayer() {
        handler.post(() -> {
            exoMainPlayer = new ExoPlayer.Builder(mContext).build();
            String externalPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath() +
                    "/sounds/" + initialState.key + "/main.mp3";
            // A null or "bundled" loadState loads the raw resource named by the key; anything else
            // loads sounds/<key>/main.mp3 from the app's files.
            String toLoad = Objects.isNull(initialState.loadState) ||
                    initialState.loadState.equals("bundled") ?
                    "android.resource://com.lantaza.asoftmurmur/raw/" + initialState.key :
                    externalPath;
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(toLoad));
            exoMainPlayer.setMediaItem(mediaItem);
            exoMainPlayer.prepare();
            // Only the first pass skips the first 5 seconds; repeats in REPEAT_MODE_ONE restart
            // from the beginning.
            exoMainPlayer.seekTo(transitionDuration);
            exoMainPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            exoMainPlayer.setVolume(internalVolume);
            // Keeps the CPU awake during playback, so sound continues with the screen off.
            exoMainPlayer.setWakeMode(C.WAKE_MODE_LOCAL);
            exoMainPlayer.play();
            exoMainPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) {
                        // Fires at the same position on every loop because the message is kept
                        // after delivery, so it is sent on the first ready state alone.
                        long transitionTime = exoMainPlayer.getDuration() -
                                (transitionDuration + arbitraryTransitionFudgeFactor);
                        // For a 60000 ms track, the message fires at 60000 - 5080 = 54920 ms, and
                        // it runs on the handler's looper.
                        exoMainPlayer.createMessage((messageType, payload) -> {
                            initializeGlue();
                        }).setPosition(transitionTime)
                                .setDeleteAfterDelivery(false)
                                .setLooper(handler.getLooper())
                                .send();
                        // Removing the listener stops later ready states, such as those after
                        // seeks or rebuffering, from scheduling duplicate messages.
                        exoMainPlayer.removeListener(this);
                    }
                }
            });
        });
    }

    /**
     * Each call builds a new glue player, replacing the field; a finished glue player releases
     * itself on STATE_ENDED, a failed one on its error.
     */
    private void initializeGlue() {
        handler.post(() -> {
            soundKey = initialState.key;
            String externalPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath() +
            "/sounds/" + initialState.key + "/glue.mp3";
            // Same source rule as the main player, but it uses the "glue_" resource prefix or
            // glue.mp3.
            String toLoad = Objects.isNull(initialState.loadState) ||
                    initialState.loadState.equals("bundled") ?
                    "android.resource://com.lantaza.asoftmurmur/raw/glue_" + initialState.key :
                    externalPath;
            exoGluePlayer = new ExoPlayer.Builder(mContext).build();
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(toLoad));
            exoGluePlayer.setMediaItem(mediaItem);
            exoGluePlayer.prepare();
            // A glue player takes the volume current when it is built; setVolume then updates it
            // while it is the one held in the field.
            exoGluePlayer.setVolume(internalVolume);
            exoGluePlayer.setWakeMode(C.WAKE_MODE_LOCAL);
            exoGluePlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_ENDED) {
                        exoGluePlayer.stop();
                        exoGluePlayer.release();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    exoGluePlayer.release();
                }
            });

            exoGluePlayer.play();
        });
    }

    /**
     * The release is queued behind any earlier posted work, so a pending initializePlayer finishes
     * before it. Exceptions from stop or release are caught and dropped.
     */
    public void destroy() {
        handler.post(() -> {
            if (!Objects.isNull(exoMainPlayer)) {
                try {
                    exoMainPlayer.stop();
                    exoMainPlayer.release();
                } catch(Exception e) {

                }
            }
        });

        destroyGlue();
    }

    private void destroyGlue() {
        handler.post(() -> {
            if (!Objects.isNull(exoGluePlayer)) {
                try {
                    exoGluePlayer.stop();
                    exoGluePlayer.release();
                } catch (Exception e) {

                }
            }
        });
    }

    public void update(StateSound sound) {
        setVolume((float)sound.volume);
    }
    /**
     * internalVolume is also updated on the handler thread, so glue players built later start at
     * the new level.
     */
    private void setVolume(float rawVolume) {
        handler.post(() -> {
            internalVolume = linearToLogValue(rawVolume);
            if (!Objects.isNull(exoMainPlayer)) {
                try {
                    exoMainPlayer.setVolume(internalVolume);
                } catch (Exception e) {

                }
            }
            if (!Objects.isNull(exoGluePlayer)) {
                try {
                    exoGluePlayer.setVolume(internalVolume);
                } catch (Exception e) {

                }
            }
        });
    }

    // this is a human hearing-curve appropriate log function which outputs a
    // volume between 0 and 1 for an input volume between 0 and 1. It should be
    // used with ExoPlayer's setVolume method.
    private float linearToLogValue(float vol) {
        if (vol < 0.02) return 0;
        // mapped works out to exp(decay × (vol − 1)): vol 1 gives 1, vol 0.02 gives 1/50 = 0.02,
        // and vol 0.5 gives about 0.136. The result is rounded to three decimals.
        double decay = Math.log(50) / 0.98d;
        double unit = 1 / Math.exp(decay * 1);
        double mapped = unit * Math.exp(decay * vol); // returns a value between 0 and 1

        return ((float) Math.round(mapped * 1000d)) / 1000f;
    }

}
