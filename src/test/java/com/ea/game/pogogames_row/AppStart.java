package com.ea.game.pogogames_row;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as a launcher would, on Robolectric: `mvn test -Dtest=AppStart` (see README).
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // Limited to the app's own package; exactly one activity must answer the launcher intent.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        String name = found.get(0).activityInfo.name;
        System.err.println("start: launching " + name);
        // The class is taken from the manifest and built with the launcher intent, so it sees what
        // a launcher would send.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                launcher.setClassName(found.get(0).activityInfo.packageName, name)).create().start().resume().visible().get();
        System.err.println("start: " + name + " resumed, showing its GL view: " + activity.getWindow().getDecorView().isShown());
        // Two seconds of the app's main loop, for the ad controller's first requests.
        for (int i = 0; i < 100; i++)
        {
            // 100 steps move the looper clock 20 ms each and also sleep 20 ms, so threads off the
            // looper get real time too.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
