/*
 * Tests the Greystripe adaptor through the shared GSSDK instance, whose ad-ready switch decides
 * whether a request fails or succeeds. The tests record the listener calls of the banner and
 * interstitial views.
 */
package com.rentavik.lib.component.networkcomponent.greystripe;

import static org.junit.Assert.*;

import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;
import com.rentavik.lib.AdRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GreystripeAdaptorTest
{
    /**
     * Hides, then shows, so each call makes a fresh banner request.
     */
    private static void showBanner(AdRun run)
    {
        run.core("{'method':'hideBannerAd','id':1}");
        run.core("{'method':'showBannerAd','params':['0'],'id':2}");
    }

    @Test
    public void aGreystripeBannerReportsLoadedOrFailedOncePerRequest()
    {
        AdRun run = new AdRun();
        GSSDK.getSharedInstance().setAdReady(false);
        run.banner.setZoneId("greystripe-banner");
        List<String> calls = AdRun.record(run.banner);
        showBanner(run);
        // With no ad ready the request fails, yet a BannerView is still placed in the banner.
        AdRun.until(() -> calls.contains("failedToLoad(greystripe-banner)"));
        assertTrue(run.banner.getChildAt(0) instanceof BannerView);
        GSSDK.getSharedInstance().setAdReady(true);
        showBanner(run);
        AdRun.until(() -> calls.contains("didLoad(greystripe-banner, true)"));
        // Waits for all eight expected calls, then checks that each request reported loaded or
        // failed exactly once.
        AdRun.until(() -> calls.size() == 8);
        assertEquals(1, calls.stream().filter(call -> call.startsWith("failedToLoad")).count());
        assertEquals(1, calls.stream().filter(call -> call.startsWith("didLoad")).count());
    }

    @Test
    public void aGreystripeInterstitialPrecachesWhenTheSdkHasAnAdAndShowsThroughIt()
    {
        AdRun run = new AdRun();
        AdRun.until(() -> AdRun.<Boolean>field(run.controller, "mAdPrecached"));
        GSSDK sdk = GSSDK.getSharedInstance();
        sdk.setAdReady(true);
        run.interstitial.setZoneId("greystripe-interstitial");
        List<String> calls = AdRun.record(run.interstitial);
        run.interstitial.precacheAd();
        AdRun.until(() -> calls.contains("didPrecacheAd(greystripe-interstitial)"));
        // Sending the request for a precached ad must display exactly one ad through the SDK.
        int shown = sdk.getDisplayedAds();
        run.interstitial.sendRequestForAd();
        assertEquals(shown + 1, sdk.getDisplayedAds());
        assertTrue(calls.contains("adNetworkPresentFullScreen(greystripe)"));

        // A second precache is expected to fail, leaving a single didPrecacheAd.
        run.interstitial.precacheAd();
        AdRun.until(() -> calls.contains("failedToLoad(greystripe-interstitial)"));
        assertEquals(1, calls.stream().filter(call -> call.startsWith("didPrecacheAd")).count());
    }
}
