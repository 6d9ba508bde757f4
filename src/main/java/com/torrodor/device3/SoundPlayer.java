/*
 * Plays short sound effects through a SoundPool that allows up to four simultaneous streams on the
 * music stream. loadSound registers a raw resource under a code chosen by the caller. playSound
 * plays it at a volume scaled to the current music-stream level, and ignores codes that were never
 * loaded.
 */
package com.torrodor.device3;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer {

    private AudioManager audioManager;
    private SoundPool soundPool;
    private HashMap soundIds;
    private Activity activity;

    public SoundPlayer(Activity activity) {
        this.activity = activity;
        this.soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        this.soundIds = new HashMap();
        this.audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void playSound(int code) {
        if (!this.soundIds.containsKey(code)) return;
        float volume = (float) this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = (float) this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The ratio is used for both channels. For example, volume 6 of a maximum 15 gives 0.4.
        float ratio = volume / maxVolume;
        this.soundPool.play((Integer) this.soundIds.get(code), ratio, ratio, 1, 0, 1.0f);
    }

    public void loadSound(int code, int resId) {
        // SoundPool loads in the background, so a sound played right after loading may not be
        // heard yet.
        soundIds.put(code, this.soundPool.load(activity, resId, 1));
    }

}
