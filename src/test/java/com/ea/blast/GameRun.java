package com.ea.blast;

import android.content.Intent;

import adserver.AdServer;

import com.ea.game.pogogames_row.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Launches the game as the launcher would, and reads what the engine stand-in printed. */
public class GameRun
{
    /**
     * Must be set: new File(null) in the constructor throws NullPointerException.
     */
    private static final String LOG = System.getenv("ENGINE_STUB_LOG");
    private long mMark;

    public GameRun()
    {
        // Starting at the current size makes lines() return only what is written after this run is
        // made.
        mMark = new java.io.File(LOG).length();
    }

    /**
     * Creates, starts and resumes a fresh launch of the launcher activity, with the ad server
     * stand-in running and the message listeners of earlier launches gone.
     */
    public static ActivityController<GameActivity> launch()
    {
        startAdServer();
        try
        {
            // The listener list is static and outlives each launch. It is cleared by field name,
            // so renaming the field turns every launch into an AssertionError.
            java.lang.reflect.Field listeners = com.ea.CrossLangPipe.JavaCppEndPoint.class.getDeclaredField("sListeners");
            listeners.setAccessible(true);
            ((java.util.List<?>) listeners.get(null)).clear();
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        // These static flags outlive each activity, so every launch starts from false.
        MainActivity.activityExists = false;
        MainActivity.activitySuspended = false;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ea.game.pogogames_row", GameActivity.class.getName());
        // setup() creates, starts, post-creates, resumes and shows the activity.
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    /** Starts the ad server stand-in on the port of the app's setting, unless it runs already. */
    private static void startAdServer()
    {
        try
        {
            // Port 8642. A BindException means the port is taken, which is treated as the server
            // already running from an earlier launch.
            AdServer.start(8642, java.nio.file.Paths.get("stubs/adserver").toAbsolutePath());
        }
        catch (java.net.BindException running)
        {
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The engine lines printed since this run was made or last read. */
    public List<String> lines()
    {
        try (RandomAccessFile file = new RandomAccessFile(LOG, "r"))
        {
            // Reads only the bytes since the mark. The int cast caps one read at 2 GB.
            byte[] bytes = new byte[(int) (file.length() - mMark)];
            file.seek(mMark);
            file.readFully(bytes);
            // Moving the mark makes the next call return only newer lines.
            mMark += bytes.length;
            String text = new String(bytes, StandardCharsets.UTF_8);
            // "".split gives [""], hence the empty check. Split drops trailing empty strings, so a
            // final newline adds no entry.
            return text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split("\n"));
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }
}
