/*
 * Lifecycle adaptor for interstitial loads that carry no payload. Its success and fail hooks
 * report to the adaptor listener under the Greystripe network name, with true as the second
 * argument. A failure always gives the reason "Not ready yet."
 */
package com.rentavik.lib.component.networkcomponent.greystripe;

import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.component.networkcomponent.AbstractLifecycleAdaptor;

final class InterstitalGsLifecycleAdaptor extends AbstractLifecycleAdaptor<Void> {

    private final IRentavikAdaptorListener mListener;

    InterstitalGsLifecycleAdaptor(IRentavikAdaptorListener listener, String logTag) {
        super(logTag + " GrayInterstitalLifecycleAdaptor");
        mListener = listener;
    }

    @Override
    protected void invokeSuccessImpl(Void params, Object... extraParams) {
        mListener.didLoad(GreystripeAdaptor.NETWORK_NAME, true);
    }

    @Override
    protected void invokeFailImpl(Void params, Object... extraParams) {
        mListener.failedToLoad(GreystripeAdaptor.NETWORK_NAME, true, "Not ready yet.");
    }
}
