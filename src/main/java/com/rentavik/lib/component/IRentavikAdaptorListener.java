/*
 * Callbacks through which an adaptor reports load results, expansion, visibility and clicks; each
 * carries the network name, and isInterstitial tells full-screen ads from banners.
 */
package com.rentavik.lib.component;

/**
 * What an adaptor tells the RentavikView that created it.
 */
public interface IRentavikAdaptorListener {
  void didLoad(String networkName, boolean isInterstitial);

  void failedToLoad(String networkName, boolean isInterstitial, String message);

  void onExpand(String networkName, boolean willFillScreen);

  void onCollapse(String networkName);

  void onHide(String networkName);

  void onShow(String networkName);

  void adWasClicked(String networkName, boolean isInterstitial);
}
