/*
 * Bridges a GLSurfaceView render thread to native code. Each renderer callback forwards directly
 * to a native method. The first surface creation also installs a handler on the render thread that
 * exits the process on any uncaught exception.
 */
package com.ea.blast;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AndroidRenderer implements GLSurfaceView.Renderer
{
    private boolean mExceptionSet = false;
    private MainActivity mActivity;

	public AndroidRenderer(MainActivity pActivity)
	{
		mActivity = pActivity;
	}

	public class GLExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		@Override
		public void uncaughtException(Thread t, Throwable e)
		{
			mExceptionSet = false;
			System.exit(0);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		NativeOnDrawFrame();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		NativeOnSurfaceChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// The flag limits the handler to one installation, even when the surface is created again
		// after being lost.
		if (!mExceptionSet)
		{
		    Thread.currentThread().setUncaughtExceptionHandler(new GLExceptionHandler());
		    mExceptionSet = true;
		}

		NativeOnSurfaceCreated();
	}

// NATIVE METHODS DECLARATION

	public native void NativeOnDrawFrame();
	public native void NativeOnSurfaceChanged(int pWidth, int pHeight);
	public native void NativeOnSurfaceCreated();
}
