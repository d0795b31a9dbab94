/*
 * Plays the app's short sound effects through one shared SoundPool and holds one MediaPlayer for a
 * longer clip. The single instance is created on the first getInstance call, and its constructor
 * loads ten clips and keeps their sound IDs. Each play method plays one clip once at full volume
 * unless silence has been called; unsilence restores playback. The MediaPlayer is separate:
 * initializeMediaPlayers must run before releaseMediaPlayers, and the silenced flag does not
 * affect it.
 */
package com.melnenix.apps.beeptest;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

class MusicPlayer {
    private static final String TAG = "MusicPlayer";

    private static MusicPlayer instance;
    /**
     * Field initializers run before the constructor body, so context is set before the loads use
     * it.
     */
    private Context context = MyApplication.getContext();
    private SoundPool soundPool;
    private int choirAhh, metronomeOn, coins, swoosh, bassTriangle, midTriangle, trebleTriangle, correctBeep, wrongBeep, lowBeep;
    /**
     * Checked by every SoundPool play method; the choirGlissando player does not check it.
     */
    private boolean silenced = false;
    /**
     * Static, and null until initializeMediaPlayers runs.
     */
    static MediaPlayer choirGlissando;

        /**
         * At most five sounds play at once. From Lollipop the pool is tagged as game sonification
         * audio; older releases use the STREAM_MUSIC constructor.
         */
        private MusicPlayer(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(5).build();
        }
        else{
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 100);
        }

        // Each load returns a sound ID, stored in the matching field for the play methods below.
        choirAhh = soundPool.load(context, R.raw.choir_ahh, 1);
        metronomeOn = soundPool.load(context, R.raw.metronome_on_edited, 1);
        coins = soundPool.load(context, R.raw.coins, 1);
        swoosh = soundPool.load(context, R.raw.swoosh, 1);
        bassTriangle = soundPool.load(context, R.raw.triangle_bass, 1);
        midTriangle = soundPool.load(context, R.raw.triangle_mid, 1);
        trebleTriangle = soundPool.load(context, R.raw.triangle_treble, 1);
        correctBeep = soundPool.load(context, R.raw.correct_beep, 1);
        wrongBeep = soundPool.load(context, R.raw.wrong_beep, 1);
        lowBeep = soundPool.load(context, R.raw.low_beep, 1);
    }

    /**
     * Lazy: the first call builds the pool and loads the clips, and later calls return the same
     * object.
     */
    static MusicPlayer getInstance(){
        if (instance == null){
            instance = new MusicPlayer();
        }
        return instance;
    }

    /**
     * Each call replaces choirGlissando with a new player. The asset lives inside the package, so
     * its descriptor's offset and length select the clip's bytes, and the descriptor is closed
     * once the source is set. prepareAsync returns at once and preparation finishes in the
     * background.
     */
    void initializeMediaPlayers(){
        log("initializeMediaPlayers");
        choirGlissando = new MediaPlayer();
        try{
            log("Success!");
            AssetFileDescriptor descriptor;
            descriptor = context.getAssets().openFd("sounds/choir_glissando.mp3");
            choirGlissando.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        choirGlissando.prepareAsync();
    }

    void releaseMediaPlayers(){
        // Throws NullPointerException if initializeMediaPlayers has not run.
        choirGlissando.release();
    }

    //********** Silence and unsilence methods. **********//
    void silence(){
        silenced = true;
    }

    void unsilence(){
        silenced = false;
    }

    void playChoirAhh(){
        if (!silenced){
            // Arguments: left and right volume 1, priority 1, loop 0 (play once) and rate 1
            // (normal speed).
            soundPool.play(choirAhh, 1, 1, 1, 0, 1);
        }
    }

    void playMetronomeOn(){
        log("playMetronomeOn");
        if (!silenced){
            log("playing");
            soundPool.play(metronomeOn, 1, 1, 1, 0, 1);
        }
    }

    void playCoins(){
        if (!silenced){
            soundPool.play(coins, 1, 1, 1, 0, 1);
        }
    }

    void playSwoosh(){
        if (!silenced){
            soundPool.play(swoosh, 1, 1, 1, 0, 1);
        }
    }

    void playBassTriangle(){
        if (!silenced){
            soundPool.play(bassTriangle, 1, 1, 1, 0, 1);
        }
    }

    void playMidTriangle(){
        if (!silenced){
            soundPool.play(midTriangle, 1, 1, 1, 0, 1);
        }
    }

    void playTrebleTriangle(){
        if (!silenced){
            soundPool.play(trebleTriangle, 1, 1, 1, 0, 1);
        }
    }

    void playCorrectBeep(){
        if (!silenced){
            soundPool.play(correctBeep, 1, 1, 1, 0, 1);
        }
    }

    void playWrongBeep(){
        if (!silenced){
            soundPool.play(wrongBeep, 1, 1, 1, 0, 1);
        }
    }

    void playLowBeep(){
        if (!silenced){
            soundPool.play(lowBeep, 1, 1, 1, 0, 1);
        }
    }

    //********** Other methods **********//
    private void log(String str){
        Log.w(TAG, str);
    }
}
