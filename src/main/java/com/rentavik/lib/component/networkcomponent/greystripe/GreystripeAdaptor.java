/*
 * Adapts Greystripe to IRentavikAdaptor: the ad server's answer decides banner or interstitial,
 * each banner request gets a new BannerView whose results reach the listener through a lifecycle
 * adaptor, and interstitials are fetched by precacheInterstitialAd before the shared SDK instance
 * displays them. destroy cancels a pending fetch, and clicks open the answer's landing page
 * through the library's own handler.
 */
package com.rentavik.lib.component.networkcomponent.greystripe;

import android.content.Context;
import android.view.View;

import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;
import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.component.networkcomponent.rentavik.RentavikTrackClickResponseHandler;
import com.rentavik.lib.network.beans.ResponseBean;

/**
 * Shows Greystripe ads: a banner through the SDK's BannerView, or an interstitial that
 * GsInterstitialFetcher precaches and the SDK shows.
 */
final class GreystripeAdaptor implements IRentavikAdaptor {

  static final String NETWORK_NAME = "greystripe";

  private final Context mContext;
  private final IRentavikAdaptorListener mListener;
  private final ResponseBean mResponse;
  private final String mTag;
  private GsInterstitialFetcher mFetcher;

  GreystripeAdaptor(Context context, IRentavikAdaptorListener listener, ResponseBean response, String viewId) {
    mContext = context;
    mListener = listener;
    mResponse = response;
    mTag = viewId + " GreystripeAdaptor";
  }

  @Override
  public View getNewAd() {
    // For an interstitial answer no view is built: the precached ad is displayed and null is
    // returned, the interface's sign of a full-screen ad.
    if (getAdType() == RentavikAdType.INTERSTITIAL_AD_TYPE) {
      showPrecachedInterstitialAd();
      return null;
    }
    BannerView banner = new BannerView(mContext);
    // A new lifecycle adaptor for each request, so each request reports once.
    banner.setListener(new BannerGsLifecycleAdaptor(new BannerListener() {
      @Override
      public void onReceivedAd(BannerView view) {
        mListener.didLoad(NETWORK_NAME, false);
      }

      @Override
      public void onFailedToReceiveAd(BannerView view) {
        mListener.failedToLoad(NETWORK_NAME, false, "No ad.");
      }
    }, mTag));
    // refresh starts the request; the view is returned at once, and the listener hears the outcome
    // through the callbacks above.
    banner.refresh();
    return banner;
  }

  @Override
  public View precacheAd() {
    return getNewAd();
  }

  @Override
  public void precacheInterstitialAd() {
    mFetcher = new GsInterstitialFetcher(new InterstitalGsLifecycleAdaptor(mListener, mTag), GSSDK.getSharedInstance());
    mFetcher.fetchInterstitial();
  }

  @Override
  public void showPrecachedInterstitialAd() {
    GSSDK.getSharedInstance().displayAd(mContext);
  }

  @Override
  public RentavikAdType getAdType() {
    // Only an isInterstital value of exactly 1 selects interstitial; null data, a null flag, 0 or
    // 2 all give banner.
    Integer isInterstitial = mResponse.getData() == null ? null : mResponse.getData().getIsInterstital();
    return isInterstitial != null && isInterstitial == 1 ? RentavikAdType.INTERSTITIAL_AD_TYPE : RentavikAdType.BANNER_AD_TYPE;
  }

  @Override
  public String getNetworkName() {
    return NETWORK_NAME;
  }

  @Override
  public boolean supports(String action) {
    // Any action string is reported as supported, including precaching interstitials.
    return true;
  }

  @Override
  public void resume() {
  }

  @Override
  public void destroy() {
    if (mFetcher != null) {
      // Cancels and forgets the pending interstitial fetch; a second destroy, or one before any
      // precache, does nothing.
      mFetcher.cancel(true);
      mFetcher = null;
    }
  }

  @Override
  public ITrackClickResponseHandler getResponseHandler() {
    return new RentavikTrackClickResponseHandler(mContext, mResponse.getData(), mResponse);
  }
}
