/*
 * Checks that LocationManagerAndroid reads the cached fix, requests updates only while enabled,
 * with its period and distance, follows provider enable and disable changes, passes each new fix
 * to the engine, and maps engine accuracy codes to Criteria constants.
 */
package com.ea.blast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ea.game.pogogames_row.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerAndroidTest
{
    /**
     * Builds a fix for the given provider with latitude, longitude and accuracy in meters.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy)
    {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void locationFollowsProvidersOptionsAndFixes()
    {
        GameActivity activity = GameRun.launch().get();
        ShadowLocationManager shadow = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        String gps = LocationManager.GPS_PROVIDER;
        // The last known GPS fix is set before the delegate is created, so the cached getters read
        // it.
        shadow.setLastKnownLocation(gps, fix(gps, 48.5, 2.25, 12f));
        LocationManagerAndroid location = new LocationManagerAndroid();
        assertEquals(48.5, location.GetCachedLatitude(), 0);
        assertEquals(2.25, location.GetCachedLongitude(), 0);
        assertEquals(12f, location.GetCachedAccuracy(), 0);

        // Options set while the delegate is disabled do not register any update request.
        location.SetMinPeriodMs(1000);
        location.SetMinDistance(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadow.getLocationRequests(gps).isEmpty());
        // Enabling registers one GPS request with the 1000 ms period and 5 m distance.
        location.SetEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadow.getLocationRequests(gps).size());
        assertEquals(1000, shadow.getLocationRequests(gps).get(0).getIntervalMillis());
        assertEquals(5f, shadow.getLocationRequests(gps).get(0).getMinUpdateDistanceMeters(), 0);

        // Changing the distance while enabled replaces the request, so there is still exactly one.
        location.SetMinDistance(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadow.getLocationRequests(gps).size());
        assertEquals(7f, shadow.getLocationRequests(gps).get(0).getMinUpdateDistanceMeters(), 0);

        // Created here so that lines() returns only the location reports that follow.
        GameRun run = new GameRun();
        shadow.simulateLocation(fix(gps, 1.5, -3.25, 8f));
        shadowOf(Looper.getMainLooper()).idle();
        // Latitude and longitude are printed with four decimals and accuracy with one.
        assertEquals(Arrays.asList("LocationManagerAndroid.NativeOnLocationChanged(1.5000, -3.2500, 8.0)"), run.lines());

        // Callbacks about the network provider, which is still not enabled, leave the GPS request
        // in place.
        location.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
        location.onProviderEnabled(LocationManager.NETWORK_PROVIDER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadow.getLocationRequests(gps).size());

        // Disabling GPS while the network provider is enabled moves the request to the network
        // provider.
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadow.setProviderEnabled(gps, false);
        // Runs queued main-looper tasks one at a time until the looper is idle, with 100 tasks as
        // a limit so the loop always ends.
        for (int task = 0; task < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); task++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(shadow.getLocationRequests(gps).isEmpty());
        assertEquals(1, shadow.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        shadow.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 2.5, 4.75, 30f));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("LocationManagerAndroid.NativeOnLocationChanged(2.5000, 4.7500, 30.0)"), run.lines());

        shadow.setProviderEnabled(gps, true);
        // With GPS enabled again, high accuracy selects GPS and drops the network request.
        location.SetAccuracy(LocationManagerAndroid.NativeGetAccuracyHigh());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadow.getLocationRequests(gps).size());
        assertTrue(shadow.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        // Disabling removes every update request.
        location.SetEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadow.getLocationRequests(gps).isEmpty());
    }

    @Test
    public void accuracyCodesMapToCriteria()
    {
        GameRun.launch();
        // Each engine accuracy code maps to the Criteria constant of the same level.
        assertEquals(android.location.Criteria.ACCURACY_HIGH, LocationManagerAndroid.StdToRawAccuracy(LocationManagerAndroid.NativeGetAccuracyHigh()));
        assertEquals(android.location.Criteria.ACCURACY_MEDIUM, LocationManagerAndroid.StdToRawAccuracy(LocationManagerAndroid.NativeGetAccuracyMedium()));
        assertEquals(android.location.Criteria.ACCURACY_LOW, LocationManagerAndroid.StdToRawAccuracy(LocationManagerAndroid.NativeGetAccuracyLow()));
    }
}
