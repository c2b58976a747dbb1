/*
 * Plays one of three bundled asset clips through a single MediaPlayer for bound clients. A client
 * binds, gets FlashlightBinder and calls playSound, which reloads the player only when the index
 * changes and then starts it; onDestroy releases the player.
 */
package com.lorleria.phone.ser;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

public class FlashlightSoundService extends Service {
    private MediaPlayer player;
    /**
     * -1 matches no real index, so the first playSound always prepares, even for index 0.
     */
    private int soundIndex = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return new FlashlightBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Stops and resets the reused player before loading; an index other than 1 or 2 falls back to
     * sound_on.mp3. On IOException the error is printed and the player stays unprepared.
     */
    public void prepareSound() {
        if (player == null) {
            player = new MediaPlayer();
        }
        try {
            if (player != null){
                player.stop();
                player.reset();
            }
            AssetFileDescriptor afd;
            switch (soundIndex){
                case 0:
                    afd = getAssets().openFd("sound_on.mp3");
                    break;
                case 1:
                    afd = getAssets().openFd("sound_off.mp3");
                    break;
                case 2:
                    afd = getAssets().openFd("switch_level.mp3");
                    break;
                default:
                    afd = getAssets().openFd("sound_on.mp3");
                    break;
            }
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public class FlashlightBinder extends Binder {

        /**
         * Repeating the same index, e.g. 2 then 2, skips the reload and restarts the already
         * prepared clip.
         */
        public void playSound(int soundIndex) {
            if (FlashlightSoundService.this.soundIndex != soundIndex) {
                FlashlightSoundService.this.soundIndex = soundIndex;
                prepareSound();
            }
            if (player != null) {
                player.start();
            }
        }
    }
}
