/*
 * Tests the blocking message box: JavaMessageBox runs and waits on a separate engine thread, while
 * the test thread idles the main looper so the dialog can show, clicks a button, and reads the
 * chosen index from the Future. Pausing the activity must release a waiting call with -1.
 */
package com.ea.blast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageBoxDelegateTest
{
    /**
     * A single thread, so each question waits its turn away from the main looper that the dialog
     * needs.
     */
    private final ExecutorService mEngineThread = Executors.newSingleThreadExecutor();

    private Future<Integer> ask(final int buttons)
    {
        return mEngineThread.submit(new Callable<Integer>()
        {
            @Override
            public Integer call()
            {
                return new MessageBoxDelegate().JavaMessageBox("Text", "Title", 0, buttons, "One", "Two", "Three");
            }
        });
    }

    /**
     * Polls up to 400 times, idling the main looper and sleeping 5 ms between tries, for a showing
     * dialog other than previous, so a second question is not mistaken for the earlier dialog
     * still on record.
     */
    private static AlertDialog shown(AlertDialog previous) throws InterruptedException
    {
        for (int i = 0; i < 400; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != previous && dialog.isShowing())
            {
                return dialog;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void thePressedButtonIndexComesBack() throws Exception
    {
        GameRun.launch();
        Future<Integer> answer = ask(3);
        AlertDialog dialog = shown(null);
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Three", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // With three buttons, neutral is expected to answer 1.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) answer.get(10, TimeUnit.SECONDS));
        assertFalse(dialog.isShowing());

        answer = ask(1);
        dialog = shown(dialog);
        // With one button, only positive is shown, and it answers 0.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) answer.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void pausingTheActivityEndsTheWait() throws Exception
    {
        ActivityController<?> controller = GameRun.launch();
        Future<Integer> answer = ask(2);
        shown(null);
        controller.pause();
        // The 10 s limit keeps a wait that never ends from hanging the test.
        assertEquals(-1, (int) answer.get(10, TimeUnit.SECONDS));
    }
}
