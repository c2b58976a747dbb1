/*
 * Plays one looping video file at a time onto a SurfaceTexture through a single shared
 * MediaPlayer. play does one of three things: it leaves a running player with the same path alone,
 * resumes a player stopped by pause, or drops the old player and prepares a new one
 * asynchronously. A new player starts muted if the phone is ringing and tells the current holder's
 * listener when the first frame renders. release drops the player and path so the next play builds
 * a new one.
 */
package com.lorleria.phone.callui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;

import com.lorleria.phone.App;
import com.lorleria.phone.call.CallStateListener;
import com.lorleria.phone.util.Logger;

import java.lang.ref.WeakReference;

public class VideoPlayerManager {
   private static VideoPlayerManager instance;

   public static VideoPlayerManager getInstance() {
      synchronized (VideoPlayerManager.class) {
         if (instance == null) {
            createInstance();
         }
      }
      return instance;
   }

   private static void createInstance() {
      synchronized (VideoPlayerManager.class) {
         if (instance == null) {
            instance = new VideoPlayerManager();
         }
      }
   }

   private MediaPlayer player;
   private String videoPath;
   private boolean paused = false;
   private String surfaceInfo;
   /**
    * Holds the texture and listener from the latest accepted play call. The weak reference lets
    * the texture be garbage collected when nothing else holds it.
    */
   private TextureHolder holder;
   private boolean pendingRelease = false;
   private Surface surface;

   private static class TextureHolder {
      WeakReference<SurfaceTexture> texture;
      CallStateListener listener;
      String path;

      public TextureHolder(SurfaceTexture texture, CallStateListener listener, String path) {
         this.texture = new WeakReference<>(texture);
         this.listener = listener;
         this.path = path;
      }
   }

   private VideoPlayerManager() {
   }

   public void releaseSurface(SurfaceTexture texture) {
      // Clears only when the texture is the current holder's; any other texture is ignored.
      if (holder != null && holder.texture.get() == texture) {
         holder.texture.clear();
      }
   }

   private void setSurface(SurfaceTexture texture) {
      // The previous player is already released, so the surface made for it is released too.
      if (surface != null) {
         surface.release();
         surface = null;
      }
      if (texture != null) {
         surface = new Surface(texture);
         player.setSurface(surface);
         surfaceInfo = texture.toString();
      } else
      {
         surfaceInfo = "";
         player.setSurface(null);
      }
   }

   public void play(SurfaceTexture previewTexture, String path, CallStateListener listener) {
      TextureHolder newHolder = new TextureHolder(previewTexture, listener, path);

      if (pendingRelease) {
         release();
      }

      // This returns before the holder is swapped, so the earlier listener stays when the same
      // path is already playing.
      if (TextUtils.equals(videoPath, path) && isPlaying()) {
         return;
      }

      this.holder = newHolder;

      // A paused player resumes with its earlier data source and surface, even if path or
      // previewTexture differ.
      if (isPaused()) {
         player.start();
         paused = false;
         return;
      }

      if (player != null) {
         // reset then release frees the old player's native resources before a new one is made.
         player.reset();
         player.release();
         player = null;
      }
      player = new MediaPlayer();

      try {
         setSurface(previewTexture);
         player.setDataSource(path);
         player.setLooping(true);
         player.prepareAsync();
         // Set only after prepareAsync was issued without throwing, so a failed setup keeps the
         // old path.
         videoPath = path;
         player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer m) {
               // Both channel volumes at 0 make the video start silent while a call rings.
               if (isPhoneRinging()) {
                  player.setVolume(0, 0);
               }
               player.start();
            }
         });

         player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
               if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                  // The listener is read from holder when rendering starts, so it is the one from
                  // the most recent play call that got past the same-path check.
                  CallStateListener listener = holder.listener;
                  if (listener != null) {
                     listener.onStateChanged();
                  }
               }
            return false;
         }
      });
     } catch (Exception e) {
        Logger.debug("colorcall", "error : " + e);
        }
   }

   private boolean isPhoneRinging() {
      try {
         TelephonyManager tm = (TelephonyManager) App.getInstance()
               .getSystemService(Context.TELEPHONY_SERVICE);
         return tm.getCallState() == TelephonyManager.CALL_STATE_RINGING;
      } catch (Exception e) {
         // When the call state cannot be read, for example without phone permission, playback is
         // treated as ringing and starts muted.
         return true;
      }
   }

   public void pause() {
      // Does nothing if no player has been created yet or it was released.
      if (isPlaying()) {
         player.pause();
         // The flag makes the next play resume this player instead of building a new one.
         paused = true;
      }
   }

   /**
    * Clearing videoPath makes the next play with any path build a new player; a released player
    * is no longer paused.
    */
   public void release() {
      if (player != null) {
         player.release();
         player = null;
      }
      videoPath = null;
      paused = false;
   }

   private boolean isPlaying() {
      return player != null && player.isPlaying();
   }

   private boolean isPaused() {
      return paused;
   }

   public String getVideoPath() {
      return videoPath;
   }

   public String getSurfaceInfo() {
      return surfaceInfo;
   }
}
