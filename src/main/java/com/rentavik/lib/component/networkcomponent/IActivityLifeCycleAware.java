package com.rentavik.lib.component.networkcomponent;

import android.app.Activity;
import android.view.KeyEvent;

/**
 * A view that follows the lifecycle and keys of the activity showing it.
 */
public interface IActivityLifeCycleAware {
  /**
   * Each call gets the activity that is showing the view, as that activity passes through the
   * state.
   */
  void onPause(Activity activity);

  void onResume(Activity activity);

  void onDestroy(Activity activity);

  /** Returns whether the key was used. */
  boolean onKey(Activity activity, int keyCode, KeyEvent event);
}
