/*
 * Wraps the system vibrator service fetched from MainActivity.instance, starting or stopping
 * vibration and logging a warning instead of throwing when the VIBRATE permission is missing.
 */
package com.ea.blast;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

public class VibratorAndroidDelegate
{
	VibratorAndroidDelegate()
	{
        mVibrator = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
	}

	void Vibrate(int millisecondsToVibrate)
	{
		try
		{
			mVibrator.vibrate(millisecondsToVibrate);
		}
		catch(SecurityException e)
		{
			Log.w("EAMCore", "Missing permission: android.permission.VIBRATE");
		}
	}

	void Cancel()
	{
		try
		{
			// Stops any vibration started by Vibrate.
			mVibrator.cancel();
		}
		catch(SecurityException e)
		{
			Log.w("EAMCore", "Missing permission: android.permission.VIBRATE");
		}
	}

	private Vibrator mVibrator;
}
