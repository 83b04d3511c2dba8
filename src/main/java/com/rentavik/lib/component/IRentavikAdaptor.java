package com.rentavik.lib.component;

import android.view.View;

/**
 * An ad network's adaptor, which RentavikView creates through the network's factory.
 */
public interface IRentavikAdaptor {

  /** The banner view of a new ad, or null when the ad shows full screen. */
  View getNewAd();

  /**
   * Returns the same kind of result as getNewAd.
   */
  View precacheAd();

  void precacheInterstitialAd();

  void showPrecachedInterstitialAd();

  /**
   * Decides whether getNewAd returns a banner view or null.
   */
  RentavikAdType getAdType();

  String getNetworkName();

  /** Whether the adaptor can take the action with the given code now. */
  boolean supports(String action);

  void resume();

  void destroy();

  ITrackClickResponseHandler getResponseHandler();

  enum RentavikAdType {
    BANNER_AD_TYPE, INTERSTITIAL_AD_TYPE
  }

  enum AdaptorAction {
    /**
     * The code is the string that supports receives.
     */
    PRECACHE_INTERSTITIAL("precacheInterstitial");

    private final String mCode;

    AdaptorAction(String code) {
      mCode = code;
    }

    public String getCode() {
      return mCode;
    }
  }
}
