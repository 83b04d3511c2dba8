/*
 * Polls the Greystripe SDK on a background thread until an interstitial is ready, then reports the
 * outcome to a lifecycle adaptor. fetchInterstitial starts the task. It checks isAdReady up to 15
 * times, sleeping one second after each miss, so a fetch gives up after about 15 seconds. An
 * interrupt, such as from cancelling the task, ends the loop and suppresses any report.
 */
package com.rentavik.lib.component.networkcomponent.greystripe;

import android.os.AsyncTask;

import com.rentavik.lib.component.networkcomponent.AbstractLifecycleAdaptor;
import com.greystripe.android.sdk.GSSDK;

final class GsInterstitialFetcher extends AsyncTask<Void, Void, Void> {

    private static final int TOTAL_ATTEMPTS_TO_FETCH = 15;

    private static final int SLEEP_BETWEEN_ATTEMPTS = 1000;

    private final AbstractLifecycleAdaptor<?> mListener;

    private final GSSDK mGssdk;

    /**
     * Volatile because the background thread writes it while callers of isFetched read it from
     * other threads.
     */
    private volatile boolean mFetched;

    GsInterstitialFetcher(AbstractLifecycleAdaptor<?> listener, GSSDK gssdk) {
        super();
        mListener = listener;
        mGssdk = gssdk;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread currentThread = Thread.currentThread();
        boolean inetrstitialReady = false;
        // try to fetch interstitial,
        for (int i = 0; i < TOTAL_ATTEMPTS_TO_FETCH; ++i) {
            if (currentThread.isInterrupted()) {
                break;
            }
            inetrstitialReady = mGssdk.isAdReady();
            if (inetrstitialReady) {
                break;
            } else {
                sleep();
            }
        }
        // notify only if the task was not cancelled
        if (!currentThread.isInterrupted()) {
            if (inetrstitialReady) {
                mFetched = true;
                mListener.success(null);
            } else {
                //else we notify that it was not received.
                mListener.fail(null);
            }
        }
        return null;
    }

    boolean isFetched() {
        return mFetched;
    }

    void fetchInterstitial() {
        // AsyncTask allows execute only once per instance, so each new fetch needs a new fetcher.
        execute();
    }

    private static void sleep() {
        try {
            Thread.sleep(SLEEP_BETWEEN_ATTEMPTS);
        } catch (InterruptedException e) {
            // keep the cancellation visible to the fetch loop
            Thread.currentThread().interrupt();
        }
    }
}
