/*
 * Robolectric tests of the game activity's link to the native engine: each test launches
 * GameActivity through GameRun, drives the activity as Android would, and compares the native
 * calls that GameRun records as text lines. A GameRun made before the launch is expected to see
 * the start-up calls, while one made after it sees only later calls. Each lines() call is expected
 * to return just what came since the previous look. The tests cover the lifecycle, orientation
 * changes, a duplicate launch, keys, keyboard availability and the media-unmount exit.
 */
package com.ea.blast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.ea.game.pogogames_row.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.security.Permission;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launchAndLifecycleReachTheEngine()
    {
        // Made before the launch, so the start-up calls land in its first lines().
        GameRun run = new GameRun();
        ActivityController<GameActivity> controller = GameRun.launch();
        GameActivity activity = controller.get();
        String dataDir = activity.getFilesDir().getAbsolutePath();
        // Expected start-up order: the two storage set-ups with their directory paths, then
        // create, then resume.
        assertEquals(Arrays.asList(
                "EAIO.StartupNativeImpl(assets, " + dataDir + ", " + android.os.Environment.getExternalStorageDirectory() + ")",
                "StorageDirectory.StartupNativeImpl(" + activity.getCacheDir() + ", " + activity.getExternalFilesDir(null) + ")",
                "MainActivity.NativeOnCreate()",
                "MainActivity.NativeOnResume()"), run.lines());
        assertSame(activity, MainActivity.GetInstance());
        assertSame(activity.mGLView, activity.mFrameLayout.getChildAt(0));

        // Focus, low memory, pause and stop are each expected to map to one native call, in that
        // order.
        controller.windowFocusChanged(true);
        activity.onLowMemory();
        controller.pause().stop();
        assertEquals(Arrays.asList("MainActivity.NativeOnWindowFocusChanged(true)", "MainActivity.NativeOnLowMemory()",
                "MainActivity.NativeOnPause()", "MainActivity.NativeOnStop()"), run.lines());
        // The static flag stays set between stop and the next resume, and the restart brings only
        // NativeOnResume, with no second create.
        assertTrue(MainActivity.activitySuspended);
        controller.start().resume();
        assertEquals(Arrays.asList("MainActivity.NativeOnResume()"), run.lines());
        assertFalse(MainActivity.activitySuspended);
    }

    @Test
    public void onlyARealChangeOfOrientationReachesTheEngine()
    {
        ActivityController<GameActivity> controller = GameRun.launch();
        // Made after the launch, so only the configuration calls below are recorded.
        GameRun run = new GameRun();
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.get().onConfigurationChanged(landscape);
        // An equal landscape configuration is expected not to count, so these three changes give
        // two native calls.
        controller.get().onConfigurationChanged(new Configuration(landscape));
        landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.get().onConfigurationChanged(landscape);
        assertEquals(2, run.lines().stream().filter("MainActivity.NativeOnOrientationChanged()"::equals).count());
    }

    @Test
    public void aSecondLaunchWhileOneExistsExitsTheEngine()
    {
        GameRun.launch();
        GameRun run = new GameRun();
        // A second GameActivity created while the first still exists is expected to call only
        // NativeOsExit and to build no GL view.
        GameActivity second = Robolectric.buildActivity(GameActivity.class).create().get();
        assertEquals(Arrays.asList("MainActivity.NativeOsExit()"), run.lines());
        assertNull(second.mGLView);
    }

    @Test
    public void keysReachTheEngineAndBackDoesNotFinish()
    {
        GameActivity activity = GameRun.launch().get();
        GameRun run = new GameRun();
        // onKeyDown and onKeyUp return false, leaving the keys unconsumed, yet each key is still
        // forwarded with the keyboard module's id.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        int keyboard = ModuleCatalog.kModuleTypeIdPhysicalKeyboard;
        assertEquals(Arrays.asList("PhysicalKeyboardAndroid.NativeOnKeyDown(" + keyboard + ", 29, 97)",
                "PhysicalKeyboardAndroid.NativeOnKeyUp(" + keyboard + ", 29, 97)"), run.lines());

        // Back, whether dispatched or sent through onBackPressed, must not finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aKeyboardComingOrGoingIsReportedOnce()
    {
        GameActivity activity = GameRun.launch().get();
        GameRun run = new GameRun();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        activity.onConfigurationChanged(config);
        // Repeating the same keyboard state is expected to add no second report.
        activity.onConfigurationChanged(config);
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        activity.onConfigurationChanged(config);
        int keyboard = ModuleCatalog.kModuleTypeIdPhysicalKeyboard;
        assertEquals(Arrays.asList("PhysicalKeyboardAndroid.NativeOnKeyboardAvailabilityChanged(" + keyboard + ", true)",
                "PhysicalKeyboardAndroid.NativeOnKeyboardAvailabilityChanged(" + keyboard + ", false)"),
                run.lines().stream().filter(l -> l.contains("Availability")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void aMediaUnmountEndsTheAppOnlyWhenItIsInstalledOnExternalStorage()
    {
        GameActivity activity = GameRun.launch().get();
        // While the app is not marked as installed on external storage, the unmount broadcast
        // leaves the activity running.
        Intent unmounted = new Intent("android.intent.action.MEDIA_UNMOUNTED", Uri.parse("file:///sdcard"));
        activity.sendBroadcast(unmounted);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // Marks the installed package as living on external storage, which is the case that makes
        // the activity exit.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        final int[] exitStatus = {-1};
        SecurityManager previous = System.getSecurityManager();
        // checkPermission is left empty, so the manager blocks nothing but exit, including the
        // later restore in finally; checkExit records the status and throws, so System.exit cannot
        // end the test JVM.
        System.setSecurityManager(new SecurityManager()
        {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { exitStatus[0] = status; throw new SecurityException("exit"); }
        });
        try
        {
            activity.sendBroadcast(unmounted);
            shadowOf(Looper.getMainLooper()).idle();
        }
        catch (SecurityException expected)
        {
        }
        finally
        {
            System.setSecurityManager(previous);
        }
        // The activity must have asked to exit with status 1.
        assertEquals(1, exitStatus[0]);
    }
}
