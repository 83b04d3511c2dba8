package com.rentavik.lib.component.activitylauncher;

import android.content.Intent;

/**
 * What ActivtyLauncher launches, and the source's part in it.
 */
public interface IActivityLauncherSource {
  Intent getIntent();

  /**
   * False stops the launch before getIntent or beforeLaunch is called.
   */
  boolean isAllowedToLaunch();

  void beforeLaunch();

  void onActivityNotFound(String activityName);
}
