package com.ea.blast;

import android.content.res.Configuration;
import android.view.KeyEvent;

/**
 * Forwards hardware key presses to native code and reports when a hardware keyboard is opened or
 * closed.
 */
class PhysicalKeyboardAndroid
{
	/**
	 * Starts as undefined, so the first configuration with a known keyboard state is always
	 * reported.
	 */
	private int mHardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;

	/**
	 * Returns whether native code used the key.
	 */
	public boolean OnKeyDown(int keyCode, KeyEvent event)
	{
		// getUnicodeChar is 0 for keys that produce no character, such as the arrows.
		return NativeOnKeyDown(ModuleCatalog.kModuleTypeIdPhysicalKeyboard, keyCode, event.getUnicodeChar());
	}

	public boolean OnKeyUp(int keyCode, KeyEvent event)
	{
		return NativeOnKeyUp(ModuleCatalog.kModuleTypeIdPhysicalKeyboard, keyCode, event.getUnicodeChar());
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only a change of the hardware keyboard's state is reported.
		if(mHardKeyboardHidden != newConfig.hardKeyboardHidden)
		{
			mHardKeyboardHidden = newConfig.hardKeyboardHidden;
			// Only an exposed keyboard counts as available. Hidden and undefined both report
			// unavailable.
			NativeOnKeyboardAvailabilityChanged(ModuleCatalog.kModuleTypeIdPhysicalKeyboard,
					newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
		}
	}

// NATIVE METHODS DECLARATION

	public native boolean NativeOnKeyDown(int pDeviceTypeId, int pKeyCode, int pUnicodeChar);
	public native boolean NativeOnKeyUp(int pDeviceTypeId, int pKeyCode, int pUnicodeChar);
	public native void NativeOnKeyboardAvailabilityChanged(int pDeviceTypeId, boolean pAvailable);
}
