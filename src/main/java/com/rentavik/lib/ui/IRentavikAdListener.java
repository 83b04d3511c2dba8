/*
 * The callbacks a RentavikView makes to its client across an ad's life: loading, server requests,
 * precaching, throttling, display changes, clicks, full screen presentation and size changes.
 */
package com.rentavik.lib.ui;

/**
 * What a RentavikView tells its client about its ads.
 */
public interface IRentavikAdListener {
  void attemptingToLoad(String adZoneId);

  void startRequestToServer();

  void finishRequestToServer();

  void didLoad(String adZoneId, boolean isThirdPartySDK);

  void failedToLoad(String adZoneId);

  void didPrecacheAd(String adZoneId);

  void failedToDisplayAds();

  /**
   * The argument is how many milliseconds to wait before asking again.
   */
  void requestThrottled(int timeToWaitMillis);

  void onExpand(boolean willFillScreen);

  void onCollapse();

  void onHide();

  void onShow();

  void adNetworkWasClicked(String adNetwork);

  void adNetworkPresentFullScreen(String adNetwork);

  void adNetworkDismissFullScreen(String adNetwork);

  void viewDidChangeSize(AdSize newSize, AdSize prevSize);
}
