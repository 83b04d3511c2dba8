/*
 * Plays a page's HTML5 video in a native VideoView that takes this WebView's place, and keeps the
 * page's own script informed while it plays. After each page finishes loading, the wrapped
 * WebViewClient injects helper functions. When page script calls rentavik_videoPlay, an alert
 * carrying pVideo="src" reaches the wrapped chrome client, which parses the source, swaps this
 * WebView out of its parent for a VideoViewPane and starts playback. Once the player is prepared,
 * a worker thread polls the position each second and posts timeupdate events back to the page on
 * the UI thread, refreshing the rentavik_videoDummy data object first; on completion it posts the
 * final time and an ended event. mVideoLayout, mStopped and mDuration are shared between the UI
 * thread and that worker, and destroyVideoView stops the loop and puts the WebView back; it runs
 * on completion, back key, pause and destroy.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.rentavik.lib.component.networkcomponent.IActivityLifeCycleAware;
import com.rentavik.lib.component.networkcomponent.rentavik.wrapper.ChromeClientWrapper;
import com.rentavik.lib.component.networkcomponent.rentavik.wrapper.WebViewClientWrapper;
import com.rentavik.lib.util.LoggerExt;

/**
 * This class allows to handle Video events in JavaScript code on WebView pages
 */
public class CustomHTML5VideoView extends WebView implements IActivityLifeCycleAware, OnPreparedListener,
    OnCompletionListener {
  static final String TAG = "CustomHTML5VideoView";
  static final LoggerExt LOG = LoggerExt.getInstance();

  private static final String SPLITTER = "=\"";
  /**
   * Prefix an alert message must start with to be treated as a play request; rentavik_videoPlay
   * produces it.
   */
  private static final String PLAY = "pVideo";

  /**
   * Container that held this WebView when playback began; the video pane is added to it, and this
   * view is later put back into it.
   */
  private ViewGroup mParent;
  /**
   * Read by the polling thread while the UI thread replaces or clears it, hence volatile; null
   * while no player is shown.
   */
  private volatile VideoViewPane mVideoLayout;

  /**
   * Ends the polling loop; set by completion, by destroyVideoView, or by the loop itself once the
   * position reaches the duration, and cleared in onPrepared.
   */
  volatile boolean mStopped;
  /**
   * Player duration in milliseconds as read in onPrepared, with 0 replaced by 1000 so comparisons
   * and the final update get a positive value.
   */
  volatile int mDuration;

  /**
   * Create new instance of CustomHTML5VideoView
   *
   * @param context
   *            : the Context
   */
  public CustomHTML5VideoView(Context context) {
    // Installing plain clients here routes even a view whose owner never sets clients through the
    // overriding setters, so alert capture and script injection are active from the start.
    super(context);
    setWebChromeClient(new WebChromeClient());
    setWebViewClient(new WebViewClient());
  }

  @Override
  public void setWebChromeClient(WebChromeClient client) {
    // Whatever client is passed in is wrapped, so the alert and console hooks below stay in place
    // when callers swap clients.
    super.setWebChromeClient(new ChromeClientWrapper(client) {
      /**
       * Capture alert() function calls to initialize video
       */
      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Play requests are handled before the wrapped client sees the alert; confirm() lets the
        // page's blocked alert() call return, and returning true tells WebView not to show its own
        // dialog.
        dispatchAction(message);
        super.onJsAlert(view, url, message, result);
        result.confirm();
        return true;
      }

      /**
       * Provide useful Console messages
       */
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Console output from page scripts is logged with its line number, and returning true
        // marks the message as handled.
        LOG.logDebug(TAG, "console.log({0}, line {1})", consoleMessage.message(), consoleMessage.lineNumber());
        super.onConsoleMessage(consoleMessage);
        return true;
      }

      @Override
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        LOG.logDebug(TAG, "console.log({0}, line {1})", message, lineNumber);
        super.onConsoleMessage(message, lineNumber, sourceID);
      }
    });
  }

  @Override
  public void setWebViewClient(WebViewClient client) {
    // Same wrapping as for the chrome client: every page load, whoever supplied the client, ends
    // with the helper scripts below being defined.
    super.setWebViewClient(new WebViewClientWrapper(client) {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Page script calls this to request playback; findVideoSrc returns the source already
        // wrapped in double quotes, so the alert text is pVideo="..." as getVideoUrl expects.
        view.loadUrl("javascript:function rentavik_videoPlay() {alert(\"pVideo=\"+ findVideoSrc()); return false; }");
        // These three dispatchers raise synthetic play, timeupdate and ended events on the element
        // whose id is held in the page's rentavik_videoElement, so the page's own listeners run as
        // if that element were playing.
        view.loadUrl("javascript:function rentavik_dispatchPlay() { var rentavik_evt = document.createEvent('Event'); rentavik_evt.initEvent('play', true, true); return document.getElementById(rentavik_videoElement).dispatchEvent(rentavik_evt); }");
        view.loadUrl("javascript:function rentavik_dispatchTimeupdate() { var rentavik_evt = document.createEvent('Event'); rentavik_evt.initEvent('timeupdate', true, true); return document.getElementById(rentavik_videoElement).dispatchEvent(rentavik_evt); }");
        view.loadUrl("javascript:function rentavik_dispatchEnded() { var rentavik_evt = document.createEvent('Event'); rentavik_evt.initEvent('ended', true, true); return document.getElementById(rentavik_videoElement).dispatchEvent(rentavik_evt); }");
        // Defines the data object with zeros right away, so the duration and time getters below
        // have something to read before any playback.
        updateDataObject(0, 0);
        view.loadUrl("javascript:function rentavik_videoDuration() { return rentavik_videoDummy.duration; }");
        view.loadUrl("javascript:function rentavik_videoCurrentTime() { return rentavik_videoDummy.currentTime; }");
        // Takes the first src= from the element's inner markup, greedy up to the last double quote
        // on that line, else the element's own src in quotes; with no element it returns
        // undefined, the alert becomes pVideo=undefined, and that yields no URL and no playback.
        view.loadUrl("javascript:function findVideoSrc() {var rentavik_videoElementObject = document.getElementById(rentavik_videoElement);if (rentavik_videoElementObject) {var content = rentavik_videoElementObject.innerHTML,srcs = content.match(/src=(.+\")/);if (srcs == null || srcs.length < 2) {return '\"' + rentavik_videoElementObject.src + '\"';}return srcs[1]; }}");
      }
    });
  }

  /**
   * Determine if video playback is in progress
   *
   * @return true if playing, false otherwise
   */
  public boolean isPlaying() {
    // False when no pane exists, and also for a player that is shown but paused.
    return mVideoLayout != null && mVideoLayout.getVView().isPlaying();
  }

  /**
   * Needs mParent from dispatchAction; the pane takes this WebView's place, filling the parent and
   * centered.
   */
  private void showVideoView() {
    mParent.removeView(this);
    mParent.addView(mVideoLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER));
  }

  /**
   * Puts this view back only when it is detached, so repeated calls do not add it twice, which
   * addView rejects for a view that already has a parent.
   */
  void hideVideoView() {
    if (mParent != null && mVideoLayout != null) {
      mParent.removeView(mVideoLayout);
      if (this.getParent() == null) {
        mParent.addView(this);
      }
    }
  }

  /**
   * Publishes duration and current time to the javascript environment through rentavik_videoDummy.
   */
  void updateDataObject(int duration, int currentTime) {
    // For duration 5000 and currentTime 2000 the page runs var rentavik_videoDummy = { "duration"
    // : 5000, "currentTime" : 2000}; values are player milliseconds. It calls loadUrl, so it must
    // run on the UI thread, which is why the worker goes through postToPage.
    String script = "javascript:var rentavik_videoDummy = {" + " \"duration\" : " + duration + ", \"currentTime\" : "
        + currentTime + "};";
    this.loadUrl(script);
  }

  /**
   * Determine action using javamessage parameters
   *
   * @param message
   *            : message passed via alert() function
   */
  void dispatchAction(String message) {
    // Any other alert is ignored here and only passed on to the wrapped client.
    if (message.startsWith(PLAY)) {
      String url = getVideoUrl(message);
      if (url != null) {
        // A new pane is built for each request, with this view as both its prepared and its
        // completion listener.
        mVideoLayout = new VideoViewPane(getContext());
        mVideoLayout.createVideoLayout(this, this);
        // The parent is captured before showVideoView detaches this view, after which getParent
        // would return null.
        mParent = (ViewGroup) getParent();
        showVideoView();

        VideoView videoView = mVideoLayout.getVView();
        videoView.setVideoPath(url);
        // start may come before the player is prepared; VideoView begins once ready, and
        // onPrepared then starts the polling.
        videoView.start();
      }
    }
  }

  /**
   * Return the video URL from the context
   *
   * @param message
   *            : message passed via alert() function
   * @return : video URL
   */
  private String getVideoUrl(String message) {
    // Only the second piece is used: pVideo="a.mp4" gives a.mp4" there, and dropping its last
    // character leaves a.mp4.
    String[] data = message.split(SPLITTER);
    String videoUrl = null;
    try {
      // the page quotes the source it found; a missing value ends up in the catch block and yields null
      videoUrl = data[1].substring(0, data[1].length() - 1);
    } catch (Exception e) {
    } // empty catch block - return null
    return videoUrl;
  }

  /**
   * Update HTML video element state to ENDED and close the video view
   */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // A zero duration becomes 1000 ms; the current time is set equal to the duration, so page
    // listeners see playback at its end before ended fires.
    int duration = (mDuration == 0) ? 1000 : mDuration;
    updateDataObject(duration, duration);
    // timeupdate goes before ended, so listeners read the final time first.
    this.loadUrl("javascript:rentavik_dispatchTimeupdate();");
    this.loadUrl("javascript:rentavik_dispatchEnded();");
    // Stops the polling loop before the pane is torn down and this view restored.
    mStopped = true;
    destroyVideoView();
  }

  /**
   * When the video start get current duration, update data object in javascript environment, dispatch PLAY
   * and TIMEUPDATE events, hide progess bar and runs the Thread
   */
  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // Preparation ends the loading phase, so the spinner over the video is removed.
    mVideoLayout.hideProgress();
    mStopped = false;
    // The polling thread reads the layout once a turn, as the UI thread may drop it; the page is
    // updated on the UI thread.
    final VideoView preparedVideo = mVideoLayout.getVView();
    // Created on the thread running onPrepared, so the runnables posted by postToPage run on that
    // thread's looper.
    final Handler uiHandler = new Handler();

    Thread videoPlayer = new Thread(new Runnable() {

      @Override
      public void run() {
        // Duration is read once, off the UI thread, and a zero value becomes 1000 ms.
        mDuration = preparedVideo.getDuration();
        mDuration = (mDuration == 0) ? 1000 : mDuration;
        // The play event is sent with currentTime 0.
        postToPage(uiHandler, 0, "javascript:rentavik_dispatchPlay();");

        // One pass per second: with duration 3000, positions near 0, 1000 and 2000 are posted, and
        // a position of 3000 or more stops the loop without a post. The loop also ends when the
        // pane or its VideoView is gone.
        while (!mStopped) {
          VideoViewPane layout = mVideoLayout;
          VideoView video = layout == null ? null : layout.getVView();
          if (video == null) {
            break;
          }
          int currentPosition = video.getCurrentPosition();
          if (currentPosition < mDuration) {
            postToPage(uiHandler, currentPosition, "javascript:rentavik_dispatchTimeupdate();");
          } else {
            mStopped = true;
          }
          sleep();
        }
      }
    });
    videoPlayer.start();
  }

  /**
   * The data object is refreshed before the event script runs, so listeners that read
   * rentavik_videoCurrentTime see the new value; mDuration is read when the runnable runs on the
   * UI thread.
   */
  private void postToPage(Handler uiHandler, final int currentTime, final String script) {
    uiHandler.post(new Runnable() {
      @Override
      public void run() {
        updateDataObject(mDuration, currentTime);
        loadUrl(script);
      }
    });
  }

  /**
   * Sets the one-second polling interval; an interrupt only ends the current wait early.
   */
  static void sleep() {
    try {
      Thread.sleep(1000);
    } catch (InterruptedException e) {
    } // nothing to do
  }

  @Override
  public void destroy() {
    // Playback stops and this view returns to its parent before the WebView itself is destroyed.
    destroyVideoView();
    super.destroy();
  }

  /**
   * Stops playback and restores this view in place of the video player
   */
  public void destroyVideoView() {
    // mStopped is set first so the polling thread exits; clearing mVideoLayout afterwards makes
    // isPlaying false, and the polling thread's null check also ends its loop.
    mStopped = true;
    hideVideoView();
    if (mVideoLayout != null) {
      VideoView videoView = mVideoLayout.getVView();
      videoView.stopPlayback();
      mVideoLayout.hideProgress();
    }
    mVideoLayout = null;
  }

  @Override
  public void onPause(final Activity curerntActivity) {
    // WebView.onPause and onResume exist from API 11, the first level above GINGERBREAD_MR1.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      onPause();
    }
    // Pausing the activity closes the video player, so resume has no player to restore.
    destroyVideoView();
  }

  @Override
  public void onDestroy(final Activity curerntActivity) {
    this.destroy();
  }

  @Override
  public void onResume(final Activity curerntActivity) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
      onResume();
    }
  }

  /**
   * Handles back key for hiding video player view
   */
  @Override
  public boolean onKey(final Activity activity, int keyCode, final KeyEvent event) {
    boolean consumedKey = false;
    // Back is consumed only while a video is playing; otherwise returning false lets the activity
    // handle it.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (isPlaying()) {
        destroyVideoView();
        consumedKey = true;
      }
    }
    return consumedKey;
  }

  /**
   * Full-screen frame that stacks a VideoView and, above it, a spinner until the player is
   * prepared.
   */
  private static class VideoViewPane extends FrameLayout {
    private FrameLayout mProgressDialog;
    /**
     * Kept so the VideoView's configuration-change override can hide it.
     */
    NoForwardMediaController mController;
    /**
     * Read from the polling thread through getVView, hence volatile.
     */
    private volatile VideoView mVView;

    VideoViewPane(Context context) {
      super(context);
    }

    /**
     * Builds the spinner frame only; createVideoLayout adds it to the pane.
     */
    private void createLoadingView() {
      Context context = getContext();
      mProgressDialog = new FrameLayout(context);
      ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
      LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
      bar.setLayoutParams(p);
      mProgressDialog.addView(bar);
      bar.willNotCacheDrawing();
    }

    /**
     * Builds the video view with its controller and a loading indicator on top
     */
    void createVideoLayout(OnPreparedListener onPrep, OnCompletionListener onCompl) {
      Context context = getContext();
      mVView = new VideoView(context) {
        /**
         * Disable Video Controller on configuration changes
         */
        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);
          if (mController != null) {
            mController.hide();
          }
        }
      };

      // Listeners are in place before dispatchAction sets the path and loading starts.
      mVView.setOnPreparedListener(onPrep);
      mController = new NoForwardMediaController(context);
      mVView.setMediaController(mController);
      mVView.setOnCompletionListener(onCompl);
      // The video is added first and the spinner second, so the spinner draws on top.
      this.addView(mVView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER));
      createLoadingView();
      this.addView(mProgressDialog, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
          Gravity.CENTER));
    }

    VideoView getVView() {
      return mVView;
    }

    /**
     * Called from both onPrepared and destroyVideoView; once the spinner is removed, a second call
     * finds no such child and changes nothing.
     */
    void hideProgress() {
      this.removeView(mProgressDialog);
    }

  }
}
