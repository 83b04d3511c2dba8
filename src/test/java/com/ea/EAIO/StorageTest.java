/*
 * Starts EAIO, StorageDirectory and rwfilesystem with the launched activity, shuts them down in
 * reverse order, and checks the paths each one passes to the engine: the files directory, external
 * storage, the cache directory and the external files directory.
 */
package com.ea.EAIO;

import static org.junit.Assert.*;

import android.os.Environment;

import com.ea.EAMIO.StorageDirectory;
import com.ea.blast.GameRun;
import com.ea.game.pogogames_row.GameActivity;
import com.ea.rwfilesystem.rwfilesystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StorageTest
{
    @Test
    public void storageStartsAndShutsDown()
    {
        GameActivity activity = GameRun.launch().get();
        GameRun run = new GameRun();
        EAIO.Startup(activity);
        StorageDirectory.Startup(activity);
        rwfilesystem.Startup(activity.getAssets());
        rwfilesystem.Shutdown();
        StorageDirectory.Shutdown();
        EAIO.Shutdown();
        // Paths appear as File.toString values, and the asset manager is printed as "assets".
        assertEquals(Arrays.asList(
                "EAIO.StartupNativeImpl(assets, " + activity.getFilesDir() + ", " + Environment.getExternalStorageDirectory() + ")",
                "StorageDirectory.StartupNativeImpl(" + activity.getCacheDir() + ", " + activity.getExternalFilesDir(null) + ")",
                "rwfilesystem.Startup(assets)", "rwfilesystem.Shutdown()", "StorageDirectory.Shutdown()", "EAIO.Shutdown()"), run.lines());
    }
}
