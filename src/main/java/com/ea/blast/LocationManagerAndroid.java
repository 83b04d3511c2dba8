/*
 * Wraps the system location service for native code. The constructor picks a provider and seeds a
 * cached fix from the last known location. Setters change accuracy, minimum period and minimum
 * distance, and SetEnabled starts or stops updates. Each change is applied on the UI thread by
 * removing and re-requesting updates, and every fix is passed to native code.
 */
package com.ea.blast;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

public class LocationManagerAndroid implements LocationListener
{
	private static final boolean DEBUG_LOG_ENABLED = true;
	private LocationManager mLocationManager;
	private MainActivity mMainActivity;
	private boolean mEnabled;

	/**
	 * Both start at -1 and are passed unchanged to requestLocationUpdates until a setter replaces
	 * them.
	 */
	private int mMinPeriodMs = -1;
	private int mMinDistance = -1;
	private String mProvider;
	private final LocationListener mLocationListener;

	/**
	 * These stay zero when no last known location exists at construction, and onLocationChanged
	 * does not update them.
	 */
	private double mCachedLatitude;
	private double mCachedLongitude;
	private float mCachedAccuracy;
	Criteria mCriteria;

	LocationManagerAndroid()
	{
		super();
		mMainActivity = MainActivity.instance;
		mLocationListener = this;
		mLocationManager = (LocationManager) mMainActivity.getSystemService(Context.LOCATION_SERVICE);
		mCriteria = new Criteria();
		mCriteria.setAltitudeRequired(false);
		mCriteria.setBearingRequired(false);
		mCriteria.setCostAllowed(false);		
		// Passing false lets getBestProvider also consider disabled providers, so a provider is
		// named even when location is switched off.
		mProvider = mLocationManager.getBestProvider(mCriteria, false);
		Location location = mLocationManager.getLastKnownLocation(mProvider);
		if(location != null)
		{
			mCachedLatitude = location.getLatitude();
			mCachedLongitude = location.getLongitude();
			mCachedAccuracy = location.getAccuracy();
		}
	}

	public double GetCachedLatitude()
	{
		return mCachedLatitude;
	}

	public double GetCachedLongitude()
	{
		return mCachedLongitude;
	}

	public float GetCachedAccuracy()
	{
		return mCachedAccuracy;
	}

	public void SetAccuracy(int accuracy)
	{
		int rawAccuracy = StdToRawAccuracy(accuracy); 
		// Platforms at or below FROYO have no horizontal-accuracy criterion, so they use the
		// coarse/fine setAccuracy instead.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
		{
			mCriteria.setAccuracy(rawAccuracy);
		}
		else
		{
			mCriteria.setHorizontalAccuracy(rawAccuracy);
		}
		// The provider that best meets the new accuracy takes over.
		mProvider = mLocationManager.getBestProvider(mCriteria, true);
		UpdateOptions();
	}

	public static int StdToRawAccuracy(int stdAccuracy)
	{
		int result;
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
		{
			// On old platforms only two levels exist: high maps to FINE, and medium and low both
			// map to COARSE. Newer platforms map high, medium and low one to one, and any other
			// code falls to LOW.
			result = stdAccuracy == kAccuracyHigh ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE;
		}
		else
		{
			result = stdAccuracy == kAccuracyHigh ? Criteria.ACCURACY_HIGH : 
				stdAccuracy == kAccuracyMedium ? Criteria.ACCURACY_MEDIUM : Criteria.ACCURACY_LOW;
		}
		return result;
	}

	public void SetMinPeriodMs(int minPeriodMs)
	{
		if(mMinPeriodMs != minPeriodMs)
		{
			mMinPeriodMs = minPeriodMs;
			UpdateOptions();
		}
	}

	public void SetMinDistance(int minDistance)
	{
		if(mMinDistance != minDistance)
		{
			mMinDistance = minDistance;
			UpdateOptions();
		}
	}

	private void UpdateOptions()
	{
		// While disabled only the fields change; a later SetEnabled(true) requests updates with
		// the current values.
		if(mEnabled)
		{
			final LocationListener locationListener = mLocationListener;
			Runnable setOptions = new Runnable()
			{
				@Override
				public void run()
				{
					// Removing first drops the old registration before requesting with the new
					// provider and limits.
					mLocationManager.removeUpdates(locationListener);
					mLocationManager.requestLocationUpdates(
							mProvider, mMinPeriodMs, mMinDistance, locationListener);
				}
			};
			mMainActivity.runOnUiThread(setOptions);
		}
	}

	public void SetEnabled(boolean enabled)
	{
		// The flag changes at once on the calling thread, but registering or unregistering happens
		// later on the UI thread.
		mEnabled = enabled;

		final LocationListener locationListener = mLocationListener;
		Runnable setEnabled = new Runnable()
		{
			@Override
			public void run()
			{
				if(enabled == true)
				{
					mLocationManager.requestLocationUpdates(mProvider, mMinPeriodMs, mMinDistance, locationListener);						
				}
				else
				{
					mLocationManager.removeUpdates(locationListener);
				}
			}
		};
		mMainActivity.runOnUiThread(setEnabled);
	}
	
// LocationListener member functions

	@Override
	public void onLocationChanged(Location location)
	{
		NativeOnLocationChanged(location.getLatitude(), location.getLongitude(), location.getAccuracy());
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// Only losing the active provider matters here. The replacement must be currently enabled
		// (true), and UpdateOptions re-registers only while updates are enabled.
		if(TextUtils.equals(mProvider, provider))
		{
			mLocationManager.removeUpdates(mLocationListener);
			mProvider = mLocationManager.getBestProvider(mCriteria, true);
			UpdateOptions();			
		}
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		// The best provider is recomputed regardless of enabled state, and the switch happens only
		// when it differs from the current one.
		String enabledProvider = mLocationManager.getBestProvider(mCriteria, false);
		if(!TextUtils.equals(enabledProvider, mProvider))
		{
			mLocationManager.removeUpdates(mLocationListener);
			mProvider = enabledProvider;
			UpdateOptions();			
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	// NATIVE METHODS DECLARATION

	public static native void NativeOnLocationChanged(double pLatitude, double pLongitud, float pAccuracy);

	private static final int kAccuracyLow = NativeGetAccuracyLow();
	private static final int kAccuracyMedium = NativeGetAccuracyMedium();
	private static final int kAccuracyHigh = NativeGetAccuracyHigh();

	public static native int NativeGetAccuracyLow();
	public static native int NativeGetAccuracyMedium();
	public static native int NativeGetAccuracyHigh();
}
