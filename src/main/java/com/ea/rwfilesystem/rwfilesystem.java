/*
 * Declares static native methods, one passing an Android AssetManager into native code.
 */
package com.ea.rwfilesystem;

import android.content.res.AssetManager;

public class rwfilesystem {

	public rwfilesystem()
	{

	}

	public static native void	Startup(AssetManager assetManager);
	public static native void	Shutdown();
}
