/*
 * Click listener that runs an internal listener and then the client's listener for the same view.
 */
package com.rentavik.lib.ui;

import android.view.View;

import com.rentavik.lib.util.LoggerExt;

final class RentavikClickWrapper implements View.OnClickListener {

    private static final String TAG = "RentavikClickWrapper";
    private static final LoggerExt LOG = LoggerExt.getInstance();

    private final View.OnClickListener mRentavikListener;
    private final View.OnClickListener mClientListener;

    RentavikClickWrapper(View.OnClickListener rentavikListener,
                        View.OnClickListener clientListener) {
        mRentavikListener = rentavikListener;
        mClientListener = clientListener;
    }

    @Override
    public void onClick(View v) {
        
        // Exceptions from the internal listener are logged and swallowed so the client listener
        // still runs; the client's own exceptions propagate.
        try {
            mRentavikListener.onClick(v);
        } catch (Exception exception) {
            LOG.logThrowable(TAG, exception);
        }
        
        mClientListener.onClick(v);
    }
}
