/*
 * Posts balance-reset work to the front of the handler's queue and drops a reset for any account
 * that already has one queued or running. A shared list records those accounts. postResetBalance
 * adds to it, and the SafeRequest wrapper removes the entry when the action ends, even if the
 * action throws.
 */
package com.rentavik.lib.currency.pipeline;

import android.os.Handler;

import com.rentavik.lib.currency.AccountInfo;
import com.rentavik.lib.util.LoggerExt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PipelineHandler extends Handler {

    private static final String TAG = "PipelineHandler";
    private static final LoggerExt LOG = LoggerExt.getInstance();

    /**
     * Static, so duplicate detection spans all handler instances; every access holds the list's
     * own lock.
     */
    private static final List<AccountInfo> RUNNING_RESET_REQUESTS = new ArrayList<AccountInfo>(5);

    public void postResetBalance(final AccountInfo accountInfo, final Runnable action){
        synchronized (RUNNING_RESET_REQUESTS) {
            // Duplicate detection relies on AccountInfo.equals, so two requests for equal accounts
            // count as one.
            if (!RUNNING_RESET_REQUESTS.contains(accountInfo)){
                RUNNING_RESET_REQUESTS.add(accountInfo);
                // Front of queue, so the reset runs ahead of messages already waiting on this
                // handler.
                postAtFrontOfQueue(new SafeRequest(action,
                                                   accountInfo,
                                                   RUNNING_RESET_REQUESTS));
            }else{
                LOG.logInfo(TAG,
                            "Reset request for publisher id {0} and user id {1} is"
                            + " already running. Skipped reset balance request.",
                            accountInfo.getPubId(), accountInfo.getUserId());
            }
        }
    }

    private static class SafeRequest implements  Runnable{

        private final Runnable mOriginalReset;
        private final AccountInfo mAccountInfo;
        private final Collection<AccountInfo> mCollector;

        SafeRequest(Runnable originalReset,
                    AccountInfo accountInfo,
                    Collection<AccountInfo> collector) {
            mOriginalReset = originalReset;
            mAccountInfo = accountInfo;
            mCollector = collector;
        }

        @Override
        public void run() {
            // finally guarantees removal, so a throwing action does not block later resets for
            // that account.
            try{
                mOriginalReset.run();
            }finally {
                // Locks the same list that postResetBalance locks, keeping check-and-add and
                // removal atomic with respect to each other.
                synchronized (mCollector) {
                    mCollector.remove(mAccountInfo);
                }
            }
        }
    }
}
