/*
 * Drives the ad controller through AdRun with JSON commands, as the game's core sends them. The
 * tests check the banner layout, the interstitial activity, the requested orientations and the
 * replies sent back to the core. Private controller state is read by reflection.
 */
package com.ea.pogo.PogoUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rentavik.lib.AdRun;
import com.rentavik.lib.component.networkcomponent.rentavik.RentavikFullscreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RentavikAdControllerTest
{
    /**
     * Reads the controller's private banner layout, which the tests expect to be null whenever no
     * banner is attached.
     */
    private static LinearLayout bannerLayout(AdRun run)
    {
        return AdRun.field(run.controller, "mBannerAdLayout");
    }

    @Test
    public void bannerShowsOncePerBalancedRunOfShows()
    {
        AdRun run = new AdRun();
        ViewGroup content = run.activity.findViewById(android.R.id.content);
        assertTrue(run.core("{'method':'showBannerAd','params':['0'],'id':1}"));
        LinearLayout layout = bannerLayout(run);
        assertSame(run.banner, layout.getChildAt(0));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, layout.getGravity());
        assertSame(content, layout.getParent());
        // Shows are counted: two shows need two hides, and after the first hide the layout stays
        // in the content view.
        run.core("{'method':'showBannerAd','params':['0'],'id':2}");
        assertSame(layout, bannerLayout(run));
        run.core("{'method':'hideBannerAd','id':3}");
        assertSame(content, layout.getParent());
        run.core("{'method':'hideBannerAd','id':4}");
        assertNull(layout.getParent());
        assertNull(bannerLayout(run));
        // A hide with no show outstanding is expected to do nothing, so the show after it attaches
        // a new layout.
        run.core("{'method':'hideBannerAd','id':5}");
        run.core("{'method':'showBannerAd','params':['1'],'id':6}");
        // Position '1' aligns the banner left at the bottom, where '0' centres it.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, bannerLayout(run).getGravity());
        assertTrue(run.replies().isEmpty());
    }

    @Test
    public void interstitialShowsWhenPrecachedAndAnswersFailOtherwise()
    {
        AdRun run = new AdRun();
        // Waits for the controller's own precache before the first show.
        AdRun.until(() -> AdRun.<Boolean>field(run.controller, "mAdPrecached"));
        assertTrue(run.core("{'method':'showInterstitial','id':7}"));
        Intent shown = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(RentavikFullscreenActivity.class.getName(), shown.getComponent().getClassName());
        // Right after a show nothing is precached, so this request is answered FAIL at once.
        run.core("{'method':'showInterstitial','id':8}");
        assertEquals(Arrays.asList("{'result':'FAIL','error':1001,'id':8}"), run.replies());
        run.app.pause().resume();
        // Returning to the app answers OK once, carrying id 8, the latest request, not 7; a second
        // return adds nothing.
        assertEquals(Arrays.asList("{'result':'OK','error':0,'id':8}"), run.replies());
        run.app.pause().resume();
        assertTrue(run.replies().isEmpty());
    }

    @Test
    public void orientationStopAndStartAndUnknownMessages()
    {
        AdRun run = new AdRun();
        // Each pair holds a command parameter and the requested orientation it must set.
        int[][] orientations = {{0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT}, {2, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
            {3, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT}, {4, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE}};
        for (int[] orientation : orientations)
        {
            run.core("{'method':'changeOrientation','params':['" + orientation[0] + "'],'id':1}");
            assertEquals(orientation[1], run.activity.getRequestedOrientation());
        }
        // Parameter '1' leaves the last orientation in place.
        run.core("{'method':'changeOrientation','params':['1'],'id':1}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, run.activity.getRequestedOrientation());

        run.core("{'method':'showBannerAd','params':['0'],'id':2}");
        // After stopAds the banner is gone, and the later hide, show and showInterstitial do
        // nothing and send no reply.
        assertTrue(run.core("{'method':'stopAds','id':3}"));
        assertNull(bannerLayout(run));
        run.core("{'method':'hideBannerAd','id':4}");
        run.core("{'method':'showBannerAd','params':['0'],'id':5}");
        run.core("{'method':'showInterstitial','id':6}");
        assertNull(bannerLayout(run));
        assertTrue(run.replies().isEmpty());

        AdRun.until(() -> AdRun.<Boolean>field(run.controller, "mAdPrecached"));
        // Splitting the server log on the zone string gives one more piece for each logged
        // request, so a larger count below means a new interstitial request.
        int asked = AdRun.serverRequests().split("zone=interstitial").length;
        run.controller.showInterstitial();
        // After a direct show made while stopped, startAds is expected to ask the server for a new
        // interstitial.
        assertTrue(run.core("{'method':'startAds','id':7}"));
        AdRun.until(() -> AdRun.serverRequests().split("zone=interstitial").length > asked);
        run.core("{'method':'showBannerAd','params':['0'],'id':8}");
        assertSame(run.banner, bannerLayout(run).getChildAt(0));

        // Unparseable text, an unknown method and any command after onDestroy are each refused.
        assertFalse(run.core("not json"));
        assertFalse(run.core("{'method':'dance','id':8}"));
        run.controller.onDestroy();
        assertFalse(run.core("{'method':'stopAds','id':9}"));
    }
}
