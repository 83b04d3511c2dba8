/*
 * Bridges Greystripe banner callbacks into the shared lifecycle base. The SDK's failure and
 * receive events go to the base class's fail and success methods. The two invoke hooks it
 * overrides pass the same view on to the wrapped banner listener.
 */
package com.rentavik.lib.component.networkcomponent.greystripe;

import com.rentavik.lib.component.networkcomponent.AbstractLifecycleAdaptor;
import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;

final class BannerGsLifecycleAdaptor extends AbstractLifecycleAdaptor<BannerView> implements BannerListener {

    private final BannerListener mListener;

    BannerGsLifecycleAdaptor(BannerListener listener, String logTag) {
        // The class name is appended to the caller's tag so this adaptor's log lines can be told
        // apart.
        super(logTag + " BannerGsLifecycleAdaptor");
        mListener = listener;
    }

    @Override
    public void onFailedToReceiveAd(BannerView view) {
        fail(view);
    }

    @Override
    public void onReceivedAd(BannerView view) {
        success(view);
    }

    @Override
    protected void invokeFailImpl(BannerView params, Object... extraParams) {
        mListener.onFailedToReceiveAd(params);
    }

    @Override
    protected void invokeSuccessImpl(BannerView params, Object... extraParams) {
        mListener.onReceivedAd(params);
    }
}
