/*
 * Hosts a full-screen interstitial: onCreate drops the title and status bars, picks the view from
 * the intent's implementation id and shows what that view's onCreate returns; afterwards keys,
 * touches and pause, resume and destroy are forwarded to the same view.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows an interstitial full screen: ScriptFullscreen or VideoFullscreen, chosen by the intent's
 * implementation id, which gets the activity's lifecycle, keys and touches.
 */
public class RentavikFullscreenActivity extends Activity {

  static final String IMPLEMENTATION_ID_KEY = "imlementationIdKey";

  IFullscreenView mView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before any content is set, so it precedes setContentView
    // below.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // An intent without the extra reads as 0; an id matching neither implementation finishes the
    // activity at once and leaves mView null, which each later callback checks.
    int implementationId = getIntent().getIntExtra(IMPLEMENTATION_ID_KEY, 0);
    if (implementationId == ScriptFullscreen.IMPLEMENTATION_ID) {
      mView = new ScriptFullscreen();
    } else if (implementationId == VideoFullscreen.IMPLEMENTATION_ID) {
      mView = new VideoFullscreen();
    } else {
      finish();
      return;
    }
    View content = mView.onCreate(savedInstanceState, this);
    ViewGroup.LayoutParams params = mView.getAttachParameters();
    // Null parameters leave setContentView's default, which fills the window.
    if (params == null) {
      setContentView(content);
    } else {
      setContentView(content, params);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The view gets the key first; only when it returns false does the activity's default
    // handling, such as back finishing it, run.
    return (mView != null && mView.onKey(this, keyCode, event)) || super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return (mView != null && mView.onTouchEvent(this, event)) || super.onTouchEvent(event);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mView != null) {
      mView.onPause(this);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mView != null) {
      mView.onResume(this);
    }
  }

  @Override
  protected void onDestroy() {
    if (mView != null) {
      mView.onDestroy(this);
    }
    super.onDestroy();
  }

  /**
   * A view that this activity shows full screen.
   */
  interface IFullscreenView {
    View onCreate(Bundle savedInstanceState, Activity activity);

    boolean onKey(Activity activity, int keyCode, KeyEvent event);

    boolean onTouchEvent(Activity activity, MotionEvent event);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onDestroy(Activity activity);

    /** The layout parameters to show the view with, or null for the default. */
    ViewGroup.LayoutParams getAttachParameters();
  }
}
