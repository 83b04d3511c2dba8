package com.greystripe.android.sdk;

import android.content.Context;

/**
 * Stand-in for the Greystripe ad network SDK (not the SDK itself): it has no network, so it never
 * has an ad of its own to give.
 */
public class GSSDK {

  private static GSSDK sInstance;

  private final String mAppId;

  private GSSDK(String appId) {
    mAppId = appId;
  }

  public static synchronized GSSDK initialize(Context context, String appId) {
    if (sInstance == null) {
      sInstance = new GSSDK(appId);
    }
    return sInstance;
  }
}
