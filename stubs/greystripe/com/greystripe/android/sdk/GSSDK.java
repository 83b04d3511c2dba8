package com.greystripe.android.sdk;

import android.content.Context;

/**
 * Stand-in for the Greystripe ad network SDK (not the SDK itself): it has no network, so it never
 * has an ad of its own to give; only a test's own call to setAdReady makes one ready.
 */
public class GSSDK {

  private static GSSDK sInstance;

  private final String mAppId;
  private volatile boolean mAdReady;
  private int mDisplayedAds;

  private GSSDK(String appId) {
    mAppId = appId;
  }

  public static synchronized GSSDK initialize(Context context, String appId) {
    if (sInstance == null) {
      sInstance = new GSSDK(appId);
    }
    return sInstance;
  }

  public static synchronized GSSDK getSharedInstance() {
    return sInstance;
  }

  public boolean isAdReady() {
    return mAdReady;
  }

  /** Shows the ready ad; without one it shows nothing. */
  public void displayAd(Context context) {
    if (mAdReady) {
      mAdReady = false;
      mDisplayedAds++;
    }
  }

  /** For tests: whether an ad is ready, as the network would have delivered one. */
  public void setAdReady(boolean ready) {
    mAdReady = ready;
  }

  /** For tests: how many ads were shown. */
  public int getDisplayedAds() {
    return mDisplayedAds;
  }
}
