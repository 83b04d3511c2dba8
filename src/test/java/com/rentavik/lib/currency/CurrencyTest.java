/*
 * Tests two parts of the currency code. One is UpdateCurrencyCallback, which turns account-info
 * answers into balance changes and listener events. The other is Pipeline's balance reset, which
 * must not run twice at once for equal accounts and must release an account even when its reset
 * throws.
 */
package com.rentavik.lib.currency;

import static org.junit.Assert.*;

import com.rentavik.lib.currency.event.BalanceUpdateEvent;
import com.rentavik.lib.currency.pipeline.Pipeline;
import com.rentavik.lib.currency.request.AccountInfoResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest
{
    /**
     * Writes each event as "updated new old" or "failed new old" into one shared list, so both the
     * order and the number of callbacks can be checked.
     */
    private static ICurrencyListener recorder(final List<String> events)
    {
        return new ICurrencyListener()
        {
            public void didUpdateBalance(BalanceUpdateEvent event)
            {
                events.add("updated " + event.getNewBalance() + " " + event.getOldBalance());
            }

            public void didFailToUpdateBalance(BalanceUpdateEvent event)
            {
                events.add("failed " + event.getNewBalance() + " " + event.getOldBalance());
            }
        };
    }

    @Test
    public void accountInfoAnswersUpdateTheBalanceOrReportFailure() throws Exception
    {
        UserAccount account = new UserAccount();
        account.setTotalCurrencyAmount(10);
        List<String> events = new ArrayList<String>();
        // Two recorders share the list, so each event is expected twice.
        UpdateCurrencyCallback callback = new UpdateCurrencyCallback(Arrays.asList(recorder(events), recorder(events)), account);
        ObjectMapper mapper = new ObjectMapper();
        // Status "0" is expected to take the first account's balance, 50, not 7 or the sum 57,
        // with the old balance 10.
        callback.onSuccessInBackground(mapper.readValue("{\"statusCode\":\"0\",\"accounts\":[{\"balance\":50},{\"balance\":7}]}", AccountInfoResponse.class));
        // A nonzero status and a null failure are both expected to report failure with new and old
        // balance equal and to leave the balance at 50, giving 2 + 2 + 2 = 6 events.
        callback.onSuccessInBackground(mapper.readValue("{\"statusCode\":\"3\",\"accounts\":[{\"balance\":99}]}", AccountInfoResponse.class));
        callback.onFailInBackground(null);
        assertEquals(Arrays.asList("updated 50 10", "updated 50 10", "failed 50 50", "failed 50 50", "failed 50 50", "failed 50 50"), events);
        assertEquals(50, account.getActualBalance());

        // With an empty listener list, even a status-"0" answer is expected to leave the balance
        // unchanged.
        new UpdateCurrencyCallback(Collections.<ICurrencyListener>emptyList(), account)
                .onSuccessInBackground(mapper.readValue("{\"statusCode\":\"0\",\"accounts\":[{\"balance\":1}]}", AccountInfoResponse.class));
        assertEquals(50, account.getActualBalance());
    }

    @Test
    public void aBalanceResetRunsOncePerAccountAtATimeAndFreesItAfterwards() throws Exception
    {
        Pipeline pipeline = new Pipeline();
        pipeline.start();
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch[] done = {new CountDownLatch(1), new CountDownLatch(1), new CountDownLatch(1)};
        AccountInfo account = new AccountInfo("pub", "user");
        // The first reset holds the account for up to 5 s, until release is counted down.
        pipeline.getHandler().postResetBalance(account, () -> {
            runs.incrementAndGet();
            try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            done[0].countDown();
        });
        // A new AccountInfo with the same ids is expected to count as the same account and never
        // run; a different user is expected to run.
        pipeline.getHandler().postResetBalance(new AccountInfo("pub", "user"), runs::incrementAndGet);
        pipeline.getHandler().postResetBalance(new AccountInfo("pub", "other"), done[1]::countDown);
        release.countDown();
        assertTrue(done[0].await(5, TimeUnit.SECONDS));
        assertTrue(done[1].await(5, TimeUnit.SECONDS));
        assertEquals(1, runs.get());

        Pipeline failing = new Pipeline();
        failing.setUncaughtExceptionHandler((thread, error) -> { });
        failing.start();
        // A second Pipeline whose reset throws is silenced by its uncaught-exception handler, and
        // join waits up to 5000 ms for its thread to end.
        failing.getHandler().postResetBalance(account, () -> { throw new IllegalStateException("reset failed"); });
        failing.join(5000);
        // The same account is expected to reset again on the first pipeline, so the in-progress
        // state is expected to be shared between Pipeline instances and cleared after a failure.
        pipeline.getHandler().postResetBalance(account, done[2]::countDown);
        assertTrue(done[2].await(5, TimeUnit.SECONDS));
    }
}
