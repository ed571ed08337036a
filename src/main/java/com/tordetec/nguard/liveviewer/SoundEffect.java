/*
 * Plays short raw sound clips through SoundPool. The one-argument constructor prepares the camera
 * clip for soundPlay_Screenshot. The two-argument constructor prepares either the wifi-on or the
 * wifi-fail clip, picked by onOff.
 */
package com.tordetec.nguard.liveviewer;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.tordetec.nguard.R;

public class SoundEffect {
    private Context context;
    private SoundPool captureSound;
    private int captureSoundCurrent;
    private SoundPool wifiSound;
    private int wifiSoundCurrent;

    public SoundEffect(Context c) {
        context = c;
        captureSound = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        captureSoundCurrent = captureSound.load(context, R.raw.camera, 1);

    }

    /**
     * Sets up only wifiSound and doesn't keep the context. Clip load priority is 1 for the on clip
     * and 0 for the fail clip.
     */
    public SoundEffect(Context c, boolean onOff) {
        wifiSound = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        if (onOff)
            wifiSoundCurrent = wifiSound.load(c, R.raw.wifi_on, 1);
        else
            wifiSoundCurrent = wifiSound.load(c, R.raw.wifi_fail, 0);
    }

    public void soundPlay_Screenshot() {
        // Plays at full left and right volume, priority 0, no loop, normal rate.
        captureSound.play(captureSoundCurrent, 1, 1, 0, 0, 1);
    }

    public void soundPlay_Wifi() {
    }
}
