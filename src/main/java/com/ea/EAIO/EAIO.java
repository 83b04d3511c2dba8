/*
 * Hands native code the activity's asset manager plus absolute paths for the app's internal files
 * directory and the external storage root; Shutdown is a separate native call.
 */
package com.ea.EAIO;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;

public class EAIO
{
    public static void Startup( Activity activity )
    {
        File path = activity.getFilesDir();
        File ext_path = Environment.getExternalStorageDirectory();
        // Both directories are passed as absolute path strings.
        StartupNativeImpl(activity.getAssets(), path.getAbsolutePath(), ext_path.getAbsolutePath() );
    }
    public static native void Shutdown();
    private static native void StartupNativeImpl( AssetManager asset_manager, String absolute_path, String external_absolute_path );
}
