package com.ea.blast;

import android.opengl.GLSurfaceView;

/**
 * The game's GL view; the engine draws into it through AndroidRenderer on the GL thread.
 */
public class AndroidView extends GLSurfaceView
{
	final AndroidRenderer mRenderer;

	public AndroidView(MainActivity pActivity)
	{
		super(pActivity);
		mRenderer = new AndroidRenderer(pActivity);
		// setRenderer starts the GL thread, so the renderer is built first and kept for later
		// calls.
		setRenderer(mRenderer);
	}
}
