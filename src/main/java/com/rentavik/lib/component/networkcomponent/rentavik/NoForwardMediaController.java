/*
 * Media controller whose player is wrapped so that playback cannot skip ahead. The wrapper reports
 * forward seeking as unsupported and drops any seek to a later position. All other calls pass
 * straight to the real player.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.widget.MediaController;

/**
 * Custom controller that excludes fast forward from regular MediaController 
 */
public class NoForwardMediaController extends MediaController {

  public NoForwardMediaController(Context context) {
    super(context);
  }

  @Override
  public void setMediaPlayer(MediaPlayerControl player) {
    // Every player the controller receives is wrapped, so its buttons and seek bar reach the
    // player only through the rules below.
    super.setMediaPlayer(new MediaPlayerControlWrapper(player));
  }

  private static class MediaPlayerControlWrapper implements MediaPlayerControl {
    private final MediaPlayerControl mPlayerControl;

    MediaPlayerControlWrapper(MediaPlayerControl playerControl) {
      mPlayerControl = playerControl;
    }

    @Override
    public boolean canPause() {
      return mPlayerControl.canPause();
    }

    @Override
    public boolean canSeekBackward() {
      return mPlayerControl.canSeekBackward();
    }

    /**
     * Disable fast forwarding of video
     */
    @Override
    public boolean canSeekForward() {
      // Returning false lets MediaController disable its fast-forward button.
      return false;
    }

    @Override
    public int getBufferPercentage() {
      return mPlayerControl.getBufferPercentage();
    }

    @Override
    public int getCurrentPosition() {
      return mPlayerControl.getCurrentPosition();
    }

    @Override
    public int getDuration() {
      return mPlayerControl.getDuration();
    }

    @Override
    public boolean isPlaying() {
      return mPlayerControl.isPlaying();
    }

    @Override
    public void pause() {
      mPlayerControl.pause();
    }

    /**
     * Prohibit fast forwarding, allow to rewind back
     */
    @Override
    public void seekTo(int pos) {
      // Only earlier positions pass: at 30000 ms, seekTo(10000) runs, while seekTo(45000) and
      // seekTo(30000) are dropped.
      int curPos = getCurrentPosition();
      if (curPos > pos) {
        mPlayerControl.seekTo(pos);
      }
    }

    @Override
    public void start() {
      mPlayerControl.start();
    }

    @Override
    public int getAudioSessionId() {
      return mPlayerControl.getAudioSessionId();
    }
  }
}
