/*
 * Plays audio in a gapless loop by chaining two players: currentPlayer plays while nextPlayer,
 * made for the same resource, is set as its next player. On completion the finished player is
 * released, the queued one becomes current and a fresh one is queued. With a resource array,
 * incrementPlayers swaps the queued player for the next track, so the switch happens at the end of
 * the current pass; readyForIncrementing stays false until that completion. quieter and louder
 * fade both players between 1 and 0.5 over 500 ms, and end stops and releases both.
 */
package com.melnenix.apps.beeptest;

import android.animation.ValueAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class LoopMediaPlayer {

    private static final String TAG = "LoopMediaPlayer";
    /**
     * Index into resIds of the track being queued; 0 matches resIds[0] from the array constructor.
     */
    private int counter = 0;
    /**
     * Set only by the prepared listener of the first player; start does nothing until it is true.
     */
    private boolean isPrepared = false;
    /**
     * False from incrementPlayers until the next completion, so a caller can wait for the new
     * track before advancing again.
     */
    private boolean readyForIncrementing = true;
    private MediaPlayer currentPlayer;
    private MediaPlayer nextPlayer = null;
    private Context context;
    /**
     * Only the array constructor sets resIds; resId is the resource each newly created queued
     * player uses.
     */
    private int[] resIds;
    private int resId;


    private LoopMediaPlayer(Context con, int resid) {
        context = con;
        resId = resid;
        currentPlayer = MediaPlayer.create(context, resId);
        currentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                isPrepared = true;
            }
        });
        createNextMediaPlayer();
    }

    private LoopMediaPlayer(Context con, int[] resIds) {
        context = con;
        this.resIds = resIds;
        resId = resIds[0];
        currentPlayer = MediaPlayer.create(context, resId);
        currentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                isPrepared = true;
            }
        });
        createNextMediaPlayer();

    }

    public static LoopMediaPlayer create(Context con, int resId) {
        return new LoopMediaPlayer(con, resId);
    }

    public static LoopMediaPlayer create(Context con, int[] resIds) {
        return new LoopMediaPlayer(con, resIds);
    }

    // Queues a fresh player for the current resource so playback continues seamlessly
    private void createNextMediaPlayer() {
        nextPlayer = MediaPlayer.create(context, resId);
        // The platform starts nextPlayer as soon as currentPlayer finishes, which gives the
        // gap-free handoff; the completion listener is attached again on every new current player.
        currentPlayer.setNextMediaPlayer(nextPlayer);
        currentPlayer.setOnCompletionListener(onCompletionListener);
    }

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            log("onCompletion");
            // By now nextPlayer is already playing; it becomes current and a new player is queued
            // from resId, which after incrementPlayers is the new track.
            mediaPlayer.release();
            currentPlayer = nextPlayer;
            createNextMediaPlayer();
            readyForIncrementing = true;
        }
    };

    void start() {
        if (isPrepared)
            currentPlayer.start();
    }

    void incrementPlayers() {
        // Requires the array constructor and counter below resIds.length. Example with {a, b, c}:
        // the first call sets counter 1 and queues b, while a keeps playing until it hands off.
        counter++;
        resId = resIds[counter];
        MediaPlayer replaced = nextPlayer;
        // The current player is linked to the new queued one before the old queued one is
        // released.
        createNextMediaPlayer();
        replaced.release(); // the queued player of the previous track is not played now
        readyForIncrementing = false;
    }

    void setVolume(float volume) {
        currentPlayer.setVolume(volume, volume);
        // Both players are set so the volume also holds after the handoff to the queued player.
        nextPlayer.setVolume(volume, volume);
    }

    void quieter() {
        // Always starts from 1, whatever the current volume; louder runs the same ramp from 0.5
        // back to 1.
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1f, 0.5f);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                currentPlayer.setVolume(value, value);
                nextPlayer.setVolume(value, value);
            }
        });
        fadeAnimator.setDuration(500);
        fadeAnimator.start();
    }

    void louder() {
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0.5f, 1f);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float value;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (float) animation.getAnimatedValue();
                currentPlayer.setVolume(value, value);
                nextPlayer.setVolume(value, value);
            }
        });
        fadeAnimator.setDuration(500);
        fadeAnimator.start();
    }

    boolean isPlaying() {
        return currentPlayer.isPlaying();
    }

    boolean isReadyForIncrementing() {
        return readyForIncrementing;
    }

    int getCounter() {
        return counter;
    }

    /**
     * Releases both players, so no other method may be called afterwards.
     */
    public void end() {
        log("end");
        currentPlayer.stop();
        currentPlayer.release();
        nextPlayer.release();
    }

    private void log(String message) {
        Log.w(TAG, message);
    }

}
