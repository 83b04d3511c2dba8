package com.ea.blast;

import android.content.pm.PackageManager;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Forwards Android touch events to native code as raw pointer events, one call per affected
 * pointer.
 */
class TouchSurfaceAndroid
{
	// ========================================================================
	// Non-Public Static Constants
	// ========================================================================
	private static final int kIdUndefined = NativeGetIdUndefined();
	/**
	 * Event ids come from native code when the class loads, so the native library must be loaded
	 * first.
	 */
	private static final int kIdRawPointerCancel = NativeGetIdRawPointerCancel();
	private static final int kIdRawPointerDown = NativeGetIdRawPointerDown();
	private static final int kIdRawPointerMove = NativeGetIdRawPointerMove();
	private static final int kIdRawPointerUp = NativeGetIdRawPointerUp();

	/**
	 * Delay after each event in onTouchEvent. It blocks the calling UI thread for that long on
	 * every event.
	 */
	private static final int UI_SLEEP_TIME = 12; // milliseconds

	// ========================================================================
	// Non-Public JNI Methods
	// ========================================================================
	protected static native void NativeOnPointerEvent(int rawEvent, int deviceTypeId, int pointerId, float xPos, float yPos);
	protected static native int NativeGetIdUndefined();
	protected static native int NativeGetIdRawPointerCancel();
	protected static native int NativeGetIdRawPointerDown();
	protected static native int NativeGetIdRawPointerMove();
	protected static native int NativeGetIdRawPointerUp();

	// ========================================================================
	// Non-Public Methods
	// ========================================================================
	private int GetActionIndex(MotionEvent motionEvent)
	{
		// Pointer index of the POINTER_DOWN or POINTER_UP action, taken from the packed action
		// bits.
		return (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}

	private int GetActionMasked(MotionEvent motionEvent)
	{
		return (motionEvent.getAction() & MotionEvent.ACTION_MASK);
	}

	private void SendRawPointerEvent(MotionEvent motionEvent, int actionIndex, int rawEvent, int deviceTypeId)
	{
		// get the raw touch coordinates and pointer index
		int pointerId = motionEvent.getPointerId(actionIndex);

		// get raw coordinate for this pointer
		float xPos = motionEvent.getX(actionIndex);
		float yPos = motionEvent.getY(actionIndex);

		// send pointer event to EA Blast
		NativeOnPointerEvent(rawEvent, deviceTypeId, pointerId, xPos, yPos);
	}

    private int GetBlastModuleId(MotionEvent motionEvent)
    {
        // Defaults to touch screen when getSource is not available.
        int deviceTypeId = ModuleCatalog.kModuleTypeIdTouchScreen;

        if(kMotionEvent_GetSource)
        {
            // Compares the whole source value, so a source with extra bits set maps to invalid.
            switch(motionEvent.getSource())
            {
                case InputDevice.SOURCE_TOUCHSCREEN:
                deviceTypeId = ModuleCatalog.kModuleTypeIdTouchScreen;
                break;

                case InputDevice.SOURCE_TOUCHPAD:
                deviceTypeId = ModuleCatalog.kModuleTypeIdTouchPad;
                break;

                default:
                deviceTypeId = ModuleCatalog.kModuleTypeIdInvalid;
                break;
            }
        }

        return deviceTypeId;
    }

	private static int ActionToRawEvent(int action)
	{
		// Actions not listed, such as hover or outside, are still sent as kIdUndefined.
		int rawEvent = kIdUndefined;

		switch(action)
		{
		// Finger Down //
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			rawEvent = kIdRawPointerDown;
			break;

		// Finger Up //
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			rawEvent = kIdRawPointerUp;
			break;

		// Finger Move //
		case MotionEvent.ACTION_MOVE:
			rawEvent = kIdRawPointerMove;
			break;

		// Cancel //
		case MotionEvent.ACTION_CANCEL:
			rawEvent = kIdRawPointerCancel;
			break;
		}

		return rawEvent;
	}

	// ========================================================================
	// Public Methods
	// ========================================================================
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		// see if this is a multi-touch event
		int action = GetActionMasked(motionEvent);
		int rawEvent = ActionToRawEvent(action);

        // get source for this event
        int deviceTypeId = GetBlastModuleId(motionEvent);

		// handle different look for move
		if(action == MotionEvent.ACTION_MOVE)
		{
			// a move event carries every active pointer
			int pointerCount = motionEvent.getPointerCount();
			for(int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++)
			{
				// process this pointer completely
				SendRawPointerEvent(motionEvent, pointerIndex, rawEvent, deviceTypeId);
			}
		}
		else
		{
			// get the raw touch coordinates and pointer index
			int actionIndex = GetActionIndex(motionEvent);
			SendRawPointerEvent(motionEvent, actionIndex, rawEvent, deviceTypeId);
		}

		try
		{
			// Be sure to sleep the UI thread until the main thread is done processing the event
			Thread.sleep(UI_SLEEP_TIME);
		}
		catch(Exception e)
		{
		}

		return true;
	}

	public static boolean IsTouchScreenMultiTouch()
	{
		PackageManager packageManager = MainActivity.instance.getPackageManager();
		// Below API 8 the flag is never reported, so multi-touch is assumed.
		boolean isMultiTouch = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		if(!isMultiTouch)
		{
			// platforms before API 8 don't report this feature, so assume multi-touch there
			isMultiTouch = (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO);
		}

		return isMultiTouch;
	}

	// ========================================================================
	// Non-Public Constructors
	// ========================================================================
	TouchSurfaceAndroid()
	{
		try
		{
			// Sets kMotionEvent_GetSource only if getSource exists; otherwise GetBlastModuleId
			// always returns touch screen.
			MotionEvent.class.getMethod("getSource");
			kMotionEvent_GetSource = true;
		}
		catch(Exception e)
		{
		}
	}

	private boolean kMotionEvent_GetSource;
}
