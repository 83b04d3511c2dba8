/*
 * Thread with its own Looper whose PipelineHandler is usually ready once start returns. run
 * creates the handler on the new thread, then counts down the latch. start waits on that latch for
 * up to 500 seconds.
 */
package com.rentavik.lib.currency.pipeline;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Pipeline extends Thread {

    private CountDownLatch   mSyncLock = new CountDownLatch(1);
    /**
     * volatile so the handler written on the pipeline thread is visible to the thread calling
     * start and getHandler.
     */
    private volatile PipelineHandler  mHandler;

    public Pipeline() {
        super("CurrencyManager pipeline thread");
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new PipelineHandler();
        mSyncLock.countDown();
        Looper.loop();
    }

    @Override
    public synchronized void start() {
        super.start();
        // The wait is skipped if run already published the handler before super.start returned.
        if (mHandler == null) {
            try {
                mSyncLock.await(500, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {

            }
        }
        mSyncLock = null;
    }

    public PipelineHandler getHandler() {
        return mHandler;
    }
}
