/*
 * Checks the device delegates against Robolectric shadows: battery broadcasts become power and
 * level calls to the engine, the display reports its size and maps orientation codes, the vibrator
 * drives the system vibrator, system info answers from Build, the locale and package features, and
 * IntentView opens URLs only when some activity resolves them.
 */
package com.ea.blast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import com.ea.game.pogogames_row.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceDelegatesTest
{
    @Test
    public void batteryBroadcastReportsPowerAndLevelRatio()
    {
        GameActivity activity = GameRun.launch().get();
        GameRun run = new GameRun();
        // Created after launch, so the battery broadcasts below reach this delegate.
        BatteryAndroidDelegate battery = new BatteryAndroidDelegate();
        // A "plugged" extra of USB counts as power connected, and the level is level divided by
        // scale, so 45/100 gives 0.45.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        // Without a "plugged" extra, power is reported as disconnected; 1/4 gives 0.25.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 1).putExtra(BatteryManager.EXTRA_SCALE, 4));
        shadowOf(Looper.getMainLooper()).idle();
        battery.finnish();
        assertEquals(Arrays.asList("BatteryAndroidDelegate.NativeOnPowerConnected()", "BatteryAndroidDelegate.NativeOnBatteryLevelChanged(0.45)",
                "BatteryAndroidDelegate.NativeOnPowerDisconnected()", "BatteryAndroidDelegate.NativeOnBatteryLevelChanged(0.25)"), run.lines());
    }

    /**
     * A landscape 640x360dp configuration makes the raw width larger than the height, so the test
     * shows that the shorter side is still returned as the width.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void displayTakesTheShorterSideAsWidthAndMapsOrientationCodes()
    {
        GameActivity activity = GameRun.launch().get();
        DisplayAndroidDelegate display = new DisplayAndroidDelegate();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        assertEquals(Math.min(metrics.widthPixels, metrics.heightPixels), display.GetDefaultWidth());
        assertEquals(Math.max(metrics.widthPixels, metrics.heightPixels), display.GetDefaultHeight());
        assertTrue(display.GetDefaultWidth() < display.GetDefaultHeight());
        assertEquals(metrics.xdpi, display.GetDpiX(), 0f);
        assertEquals(metrics.ydpi, display.GetDpiY(), 0f);
        // The game requests portrait orientation, yet in this landscape configuration
        // GetStdOrientation reports the rotated-right code.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(DisplayAndroidDelegate.NativeGetOrientationRotatedRight(), display.GetStdOrientation());

        // Each row pairs an engine orientation code with the ActivityInfo orientation that
        // SetStdOrientation should request.
        int[][] codes = {
            {DisplayAndroidDelegate.NativeGetOrientationNormal(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
            {DisplayAndroidDelegate.NativeGetOrientationUpsideDown(), ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
            {DisplayAndroidDelegate.NativeGetOrientationRotatedRight(), ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
            {DisplayAndroidDelegate.NativeGetOrientationRotatedLeft(), ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
            {DisplayAndroidDelegate.NativeGetOrientationUnknown(), ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED}};
        for (int[] code : codes)
        {
            display.SetStdOrientation(code[0]);
            assertEquals(code[1], activity.getRequestedOrientation());
        }
    }

    @Test
    public void vibratorVibratesAndCancels()
    {
        GameActivity activity = GameRun.launch().get();
        VibratorAndroidDelegate vibrator = new VibratorAndroidDelegate();
        // "vibrator" is the value of Context.VIBRATOR_SERVICE.
        Vibrator system = (Vibrator) activity.getSystemService("vibrator");
        vibrator.Vibrate(300);
        assertTrue(shadowOf(system).isVibrating());
        assertEquals(300, shadowOf(system).getMilliseconds());
        vibrator.Cancel();
        assertFalse(shadowOf(system).isVibrating());
    }

    @Test
    public void systemInfoAnswersPlatformDeviceLocaleAndFeatures()
    {
        GameActivity activity = GameRun.launch().get();
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        SystemAndroidDelegate system = new SystemAndroidDelegate();
        assertEquals(Build.VERSION.RELEASE, system.GetPlatformVersion());
        // The application version is the installed package's version string, "1.0" in this build.
        assertEquals("1.0", system.GetApplicationVersion());
        assertEquals(Build.MODEL, system.GetDeviceModel());
        assertEquals(Build.DEVICE, system.GetDeviceName());
        assertEquals(Locale.getDefault().toString(), system.GetLocale());
        assertEquals(Locale.getDefault().getLanguage(), system.GetLanguage());

        // With every feature turned off, each sensor, camera and microphone count is 0. With them
        // turned on, the camera count becomes 2 because the rear and front camera features are
        // counted separately.
        String[] features = {"android.hardware.sensor.accelerometer", "android.hardware.sensor.compass", "android.hardware.sensor.gyroscope",
            "android.hardware.camera", "android.hardware.camera.front", "android.hardware.microphone", PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH};
        for (String feature : features)
        {
            packages.setSystemFeature(feature, false);
        }
        assertEquals(0, system.GetAccelerometerCount() + system.GetCompassCount() + system.GetGyroscopeCount()
                + system.GetCameraCount() + system.GetMicrophoneCount());
        assertFalse(TouchSurfaceAndroid.IsTouchScreenMultiTouch());
        for (String feature : features)
        {
            packages.setSystemFeature(feature, true);
        }
        assertEquals(1, system.GetAccelerometerCount());
        assertEquals(1, system.GetCompassCount());
        assertEquals(1, system.GetGyroscopeCount());
        assertEquals(2, system.GetCameraCount());
        assertEquals(1, system.GetMicrophoneCount());
        assertTrue(TouchSurfaceAndroid.IsTouchScreenMultiTouch());
        // The vibrator count is 1 even though no feature in the list covers it.
        assertEquals(1, system.GetVibratorCount());
        // Only non-negative values are checked, because these counts depend on the input devices
        // the environment provides.
        assertTrue(system.GetTouchScreenCount() >= 0);
        assertTrue(system.GetTouchPadCount() >= 0);
        assertTrue(system.GetTrackBallCount() >= 0);
    }

    @Test
    public void intentViewOpensAUrlOrAnswersFalseWhenNothingCan()
    {
        GameActivity activity = GameRun.launch().get();
        // With activity checking on, startActivity fails when nothing resolves the intent, so
        // IntentView returns false.
        shadowOf(activity.getApplication()).checkActivities(true);
        SystemAndroidDelegate system = new SystemAndroidDelegate();
        assertFalse(system.IntentView("http://localhost/page"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/page"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Once a browser resolves the VIEW intent, IntentView succeeds and the started intent
        // carries the URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        assertTrue(system.IntentView("http://localhost/page"));
        assertEquals(Uri.parse("http://localhost/page"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
