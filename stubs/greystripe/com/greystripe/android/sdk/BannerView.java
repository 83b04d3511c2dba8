package com.greystripe.android.sdk;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Greystripe SDK's banner view: refresh answers on the main thread that an ad was
 * received when the SDK has one ready, that none was otherwise.
 */
public class BannerView extends View {

  private BannerListener mListener;

  public BannerView(Context context) {
    super(context);
  }

  public void setListener(BannerListener listener) {
    mListener = listener;
  }

  public void refresh() {
    post(new Runnable() {
      @Override
      public void run() {
        GSSDK sdk = GSSDK.getSharedInstance();
        if (sdk != null && sdk.isAdReady()) {
          sdk.displayAd(getContext());
          mListener.onReceivedAd(BannerView.this);
        } else {
          mListener.onFailedToReceiveAd(BannerView.this);
        }
      }
    });
  }
}
