/*
 * Reports device, platform and app facts as strings or counts, drawing on Build, Locale, the
 * package and telephony managers, /proc/cpuinfo and the input-device list. The constructor caches
 * the package info and checks once whether the InputDevice class exists. The input-device counters
 * depend on that flag: without it they return 0, or for touch screens fall back to feature flags.
 * Most hardware probes swallow failures and return a default value instead.
 */
package com.ea.blast;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.InputDevice;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class SystemAndroidDelegate
{
	/**
	 * Field initializers run before this body, so mMainActivity and mPackageManager are already
	 * set from MainActivity.instance here.
	 */
	SystemAndroidDelegate()
	{
		try
		{
			// Any failure is swallowed and leaves mPackageInfo null, which GetApplicationVersion
			// reads.
			mPackageInfo = mPackageManager.getPackageInfo(mMainActivity.getPackageName(), 0);
		}
		catch(Exception e)
		{
		}

		try
		{
			// Loading the class by name only tests that it exists; kClass_InputDevice stays false
			// if loading throws.
			Class.forName(kInputDeviceStr);
			kClass_InputDevice = true;
		}
		catch(Exception e)
		{
		}
	}

	// ========================================================================
	// Platform Info Methods
	// ========================================================================

	public String GetPlatformVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public String GetApiLevel()
	{
		return Build.VERSION.SDK;
	}

	public String GetApplicationVersion()
	{
		return mPackageInfo.versionName;
	}

	public String GetDeviceName()
	{
		return Build.DEVICE;
	}

	public String GetDeviceUniqueId()
	{
		// "-1" is returned when the phone-state permission is missing and getDeviceId throws
		// SecurityException.
		String retVal = "-1";

		try
		{
            retVal = mTelephonyManager.getDeviceId();
		}
        catch(SecurityException e)
        {
        }

		return retVal;
	}

	public String GetDeviceModel()
	{
		return Build.MODEL;
	}

	public String GetFirmware()
	{
		return Build.ID;
	}

	public String GetManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public String GetPhoneNumber()
	{
		// Stays empty when reading the line number throws SecurityException.
		String retVal = "";

		try
		{
            retVal = mTelephonyManager.getLine1Number();
		}
        catch(SecurityException e)
        {
        }

		return retVal;
	}

	public String GetLocale()
	{
		return Locale.getDefault().toString();
	}

	public String GetLanguage()
	{

		return Locale.getDefault().getLanguage();
	}

	public String GetProcessorArchitecture()
	{
		String retVal = "";

		// From API 8 both ABIs are joined with a space, e.g. "armeabi-v7a armeabi"; API 4 to 7
		// gives only CPU_ABI, and anything older gives "".
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			retVal = Build.CPU_ABI + " " + Build.CPU_ABI2;
		}
		else
		{

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT)
			{
				retVal = Build.CPU_ABI;
			}
		}

		return retVal;
	}

	public String GetHardwareFloatingPointSupport()
	{
		String retVal = "false";

		// Any read failure, such as a missing /proc/cpuinfo, leaves the answer "false".
		try
		{
			InputStream inputStream = new BufferedInputStream(new FileInputStream("/proc/cpuinfo"));
			byte[] buffer = new byte[512];
			StringBuilder cpuinfo = new StringBuilder();
			int length;
			while((length = inputStream.read(buffer)) != -1)
			{
				// The chunks are joined first, so a Features line split across two reads is whole.
				cpuinfo.append(new String(buffer, 0, length));
			}
			String bufferStr = cpuinfo.toString();
			// [\s\S]* spans newlines while . does not, so "vfp" must follow "Features" on the same
			// line; since v3 is optional, "vfp" alone already matches, e.g. "Features : swp half
			// thumb vfp edsp".
			if(bufferStr.matches("[\\s\\S]*Features.*vfp(v3)?[\\s\\S]*"))
			{
					retVal = "true";
			}
			inputStream.close();
		}
		catch(Exception e)
		{
		}

		return retVal;
	}

	public String GetChipset()
	{
		return "";
	}

    // ========================================================================
    // Platform Feature Methods
    // ========================================================================

	public int GetAccelerometerCount()
	{
		boolean hasAccelerometer = mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		if(!hasAccelerometer)
		{
			// older platforms don't report this feature, so assume one is present there
			hasAccelerometer = (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO);
		}
		return hasAccelerometer ? 1 : 0;
	}

	public int GetCompassCount()
	{
		boolean hasCompass = mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

		return hasCompass ? 1 : 0;
	}

	public int GetGyroscopeCount()
	{
		boolean hasGyroscope = mPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);

		return hasGyroscope ? 1 : 0;
	}

	public int GetVibratorCount()
	{
		boolean hasVibrator = false;

        Vibrator vibrator = (Vibrator) mMainActivity.getSystemService(Context.VIBRATOR_SERVICE);

		// From API 11 the answer comes from hasVibrator, called by reflection; a failed lookup or
		// call, and any older platform, counts as one vibrator.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				final Method method = vibrator.getClass().getMethod("hasVibrator");

				hasVibrator = (Boolean) method.invoke(vibrator);
			}
			catch (Exception e)
			{
				hasVibrator = true;
			}
		}
		else
		{
			hasVibrator = true;
		}

		return hasVibrator ? 1 : 0;
	}

	public int GetTouchPadCount()
	{
		int touchPadCount = 0;

		if(kClass_InputDevice)
		{
			int[] inputDeviceIds = InputDevice.getDeviceIds();
			for(int deviceId : inputDeviceIds)
			{
				InputDevice inputDevice = InputDevice.getDevice(deviceId);

				// A device counts when its sources bitmask contains every bit of SOURCE_TOUCHPAD,
				// so a device reporting several sources can be counted by more than one of these
				// counters.
				if((inputDevice.getSources() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
				{
					touchPadCount++;
				}
			}
		}

		return touchPadCount;
	}

	public int GetTouchScreenCount()
	{
		int touchScreenCount = 0;

		if(kClass_InputDevice)
		{
			int[] inputDeviceIds = InputDevice.getDeviceIds();
			for(int deviceId : inputDeviceIds)
			{
				InputDevice inputDevice = InputDevice.getDevice(deviceId);

				if((inputDevice.getSources() & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN)
				{
					touchScreenCount++;
				}
			}
		}
		else
		{
			// Without InputDevice the answer is 0 or 1, from the feature flag or the pre-API-8
			// assumption.
			boolean hasTouchScreen = mPackageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
			if(!hasTouchScreen)
			{
				// older platforms don't report this feature, so assume one is present there
				hasTouchScreen = (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO);
			}
			touchScreenCount = hasTouchScreen ? 1 : 0;
		}

		return touchScreenCount;
	}

	public int GetTrackBallCount()
	{
		int trackBallCount = 0;

		// Without InputDevice no trackballs are reported.
		if(kClass_InputDevice)
		{
			int[] inputDeviceIds = InputDevice.getDeviceIds();

			for(int deviceId : inputDeviceIds)
			{
				InputDevice inputDevice = InputDevice.getDevice(deviceId);

				if((inputDevice.getSources() & InputDevice.SOURCE_TRACKBALL) == InputDevice.SOURCE_TRACKBALL)
				{
					trackBallCount++;
				}
			}
		}

		return trackBallCount;
	}

	public int GetCameraCount()
	{
		int cameraCount = 0;

		// Back and front cameras are separate feature flags, so the result ranges from 0 to 2.
		boolean hasCameraBack = mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);

		if(hasCameraBack)
		{
			cameraCount++;
		}

		boolean hasCameraFront = mPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);

		if(hasCameraFront)
		{
			cameraCount++;
		}

		return cameraCount;
	}

	public int GetMicrophoneCount()
	{
		boolean hasMicrophone = mPackageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

		return hasMicrophone ? 1 : 0;
	}

	public boolean IntentView(String location)
	{
		boolean retVal = false;

		try
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
			mMainActivity.startActivity(browserIntent);

			// Success means startActivity returned; only ActivityNotFoundException is turned into
			// false, and any other exception reaches the caller.
			retVal = true;
		}
		catch (ActivityNotFoundException anfe)
		{
		}

		return retVal;
	}

	/**
	 * Set once by the constructor; guards every direct InputDevice call in the counters above.
	 */
	private boolean kClass_InputDevice = false;

	private static final String kInputDeviceStr = "android.view.InputDevice";

    private final MainActivity mMainActivity = MainActivity.instance;
    private final PackageManager mPackageManager = mMainActivity.getPackageManager();
    private final TelephonyManager mTelephonyManager = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);

	private PackageInfo mPackageInfo;
}
