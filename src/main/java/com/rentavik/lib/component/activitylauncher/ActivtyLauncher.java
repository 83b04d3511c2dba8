/*
 * Launches a source's activity in a fixed order: ask the source whether launching is allowed, take
 * its intent, call beforeLaunch, then start; setNetworkName and setTag only change log text and
 * return this for chaining.
 */
package com.rentavik.lib.component.activitylauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.rentavik.lib.util.LoggerExt;

/**
 * Starts the activity of a source when the source allows it, and tells the source when the
 * activity is not declared.
 */
public final class ActivtyLauncher {

  private static final LoggerExt LOG = LoggerExt.getInstance();

  private final IActivityLauncherSource mSource;
  private final Context mContext;
  private String mNetworkName;
  private String mTag = "ActivtyLauncher";

  public ActivtyLauncher(IActivityLauncherSource source, Context context) {
    mSource = source;
    mContext = context;
  }

  public ActivtyLauncher setNetworkName(String networkName) {
    mNetworkName = networkName;
    return this;
  }

  public ActivtyLauncher setTag(String tag) {
    mTag = tag;
    return this;
  }

  public void launchActivity() {
    if (!mSource.isAllowedToLaunch()) {
      LOG.logWarning(mTag, "{0}: an activity of this kind is showing already.", mNetworkName);
      return;
    }
    Intent intent = mSource.getIntent();
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or
    // the platform throws.
    if (!(mContext instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    // beforeLaunch has already run when the start fails; onActivityNotFound then gets the
    // component's class name, or the intent's text when it names no component.
    mSource.beforeLaunch();
    try {
      mContext.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      String name = intent.getComponent() == null ? String.valueOf(intent) : intent.getComponent().getClassName();
      LOG.logError(mTag, "{0}: activity {1} is not declared in the manifest.", mNetworkName, name);
      mSource.onActivityNotFound(name);
    }
  }
}
