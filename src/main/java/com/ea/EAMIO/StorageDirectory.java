package com.ea.EAMIO;

import android.app.Activity;

import java.io.File;

public class StorageDirectory
{
    /**
     * Passes the app's cache directory and its own directory on external storage to native code,
     * in that order, as absolute paths; the external one is null while external storage is not
     * available.
     */
    public static void Startup( Activity activity )
    {
        // The cache directory is passed without a null check; only the external one is checked.
        File cache_path = activity.getCacheDir();
        File ext_files_path = activity.getExternalFilesDir(null);
        // getAbsolutePath on a null external directory would throw, so null is passed on instead.
        StartupNativeImpl(cache_path.getAbsolutePath(), ext_files_path == null ? null : ext_files_path.getAbsolutePath() );
    }
    public static native void Shutdown();
    private static native void StartupNativeImpl( String cache_absolute_path, String external_files_absolute_path );
}
