package com.ea.RWAudioCore;

import com.ea.EAAudioCore.AndroidEAAudioCore;

public class AndroidRWAudioCore
{
	@Deprecated
	public static void Startup()
	{
		// Starts the audio core with two (stereo) channels
		AndroidEAAudioCore.Startup(2);
    }

	/**
	 * Kept only as a thin entry point; all work is delegated to the EA audio core.
	 */
	@Deprecated
	public static void Shutdown()
	{
		AndroidEAAudioCore.Shutdown();
	}
}
