/*
 * Reads the default display's size and DPI once at construction and requests portrait orientation
 * for the activity. Afterwards it translates between Android rotation values and orientation codes
 * whose values come from native code. The stored width and height are normalized so that width is
 * the shorter side when portrait is the default. MainActivity.instance must be set before
 * construction.
 */
package com.ea.blast;

import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

class DisplayAndroidDelegate
{
	DisplayAndroidDelegate()
	{
		mDisplay = MainActivity.instance.getWindowManager().getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mDisplay.getMetrics(displayMetrics);
		mDisplay.getOrientation();
		int currentWidth = displayMetrics.widthPixels;
		int currentHeight = displayMetrics.heightPixels;
		// Portrait is always taken as the default orientation
		mPortraitByDefault = true;
    	mDpiX = displayMetrics.xdpi;
    	mDpiY = displayMetrics.ydpi;
		
		if(mPortraitByDefault)
		{
			// A 1280x720 reading taken while in landscape yields default width 720 and height
			// 1280, so the stored size does not depend on the orientation at construction.
			mDefaultWidth = Math.min(currentWidth, currentHeight);
			mDefaultHeight = Math.max(currentWidth, currentHeight);
			MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			mDefaultWidth = Math.max(currentWidth, currentHeight);
			mDefaultHeight = Math.min(currentWidth, currentHeight);
			MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		
	}

	public int GetDefaultWidth()
	{
		return mDefaultWidth;
	}

	public int GetDefaultHeight()
	{
		return mDefaultHeight;
	}

	public float GetDpiX()
	{
		return mDpiX;
	}

	public float GetDpiY()
	{
		return mDpiY;
	}

	public int GetStdOrientation()
	{
		// getOrientation returns a Surface.ROTATION_* value, measured from the display's natural
		// orientation. Any other value maps to the native unknown code.
		int rawOrientation = mDisplay.getOrientation();
		int stdOrientation;
		switch(rawOrientation)
		{
		case Surface.ROTATION_0: stdOrientation = kOrientationNormal;
			break;
		case Surface.ROTATION_90: stdOrientation = kOrientationRotatedRight;
			break;
		case Surface.ROTATION_180: stdOrientation = kOrientationUpsideDown;
			break;
		case Surface.ROTATION_270: stdOrientation = kOrientationRotatedLeft;
			break;
		default:
			stdOrientation = kOrientationUnknown;
		}
		return stdOrientation;
    }

	public void SetStdOrientation(int stdOrientation)
	{
		// Codes other than the four known ones leave UNSPECIFIED, which hands the orientation
		// choice back to the system.
		int rawOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if(stdOrientation == kOrientationNormal)
		{
			rawOrientation = mPortraitByDefault ? 
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		else if(stdOrientation == kOrientationUpsideDown)
		{
			rawOrientation = mPortraitByDefault ? 
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				
		}
		else if(stdOrientation == kOrientationRotatedRight)
		{
			// While in looks like REVERSE_PORTRAIT would be the way to go, it's not true, because having 
			// portrait by default means SCREEN_ORIENTATION_PORTRAIT its magically "kOrientationNormal"		 
			rawOrientation = mPortraitByDefault ? 
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				
		}
		else if(stdOrientation == kOrientationRotatedLeft)
		{
			// While in looks like PORTRAIT would be the way to go, it's not true, because having 
			// portrait by default means SCREEN_ORIENTATION_PORTRAIT its magically "kOrientationNormal"		 
			rawOrientation = mPortraitByDefault ? 
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;				
		}
		MainActivity.instance.setRequestedOrientation(rawOrientation);
    }
    	
	// NATIVE METHODS DECLARATION
	private static final int kOrientationUnknown = NativeGetOrientationUnknown();

	/**
	 * These constants are fetched from native code when the class is initialized, so the native
	 * library must already be loaded. Both orientation methods compare against these values, not
	 * fixed numbers.
	 */
	private static final int kOrientationNormal = NativeGetOrientationNormal();	
	private static final int kOrientationUpsideDown = NativeGetOrientationUpsideDown();	
	private static final int kOrientationRotatedRight = NativeGetOrientationRotatedRight();
	private static final int kOrientationRotatedLeft = NativeGetOrientationRotatedLeft();	
	
	public static native int NativeGetOrientationUnknown();

	public static native int NativeGetOrientationNormal();
	public static native int NativeGetOrientationUpsideDown();
	public static native int NativeGetOrientationRotatedLeft();
	public static native int NativeGetOrientationRotatedRight();
	
	private final Display mDisplay;
	private final int mDefaultWidth;
	private final int mDefaultHeight;
	private final float mDpiX;
	private final float mDpiY;
	/**
	 * The constructor sets this to true, so the portrait mappings are the ones used. The landscape
	 * branches apply only if that assignment changes.
	 */
	private final boolean mPortraitByDefault;

}
