package com.rentavik.lib.component.networkcomponent.rentavik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentavik.lib.AdRun;
import com.rentavik.lib.component.networkcomponent.ClickAwareWrapper;
import com.rentavik.lib.component.networkcomponent.rentavik.ormma.OrmmaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScriptAdsTest
{
    /** Shows the banner of the zone and answers its web view once the creative's load has run. */
    private static WebView showBanner(AdRun run, String zone)
    {
        // Remembered, so the wait below ends only when a new child replaces the old one.
        View before = run.banner.getChildAt(0);
        run.banner.setZoneId(zone);
        run.core("{'method':'hideBannerAd','id':1}");
        run.core("{'method':'showBannerAd','params':['0'],'id':2}");
        AdRun.until(() -> run.banner.getChildCount() == 1 && run.banner.getChildAt(0) != before);
        // The banner's child is a wrapper whose first child is the web view.
        WebView view = (WebView) ((ViewGroup) run.banner.getChildAt(0)).getChildAt(0);
        // Advances the looper clock 200 ms before the view is handed back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return view;
    }

    private static void tap(View view)
    {
        // A down at (5, 5) and an up at (6, 5) 50 ms later, sharing one down time, form a tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 6, 5, 0));
    }

    @Test
    public void bannerLoadsInlineOrByUrlAndReportsLoadedOrFailed()
    {
        AdRun run = new AdRun();
        List<String> calls = AdRun.record(run.banner);
        WebView inline = showBanner(run, "banner");
        assertTrue(run.banner.getChildAt(0) instanceof ClickAwareWrapper);
        // The inline zone loads its page as data, not by URL.
        String page = shadowOf(inline).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.startsWith("<html>") && page.contains("Play more games"));
        // Finished, then error, both called by hand: the banner is expected to report loaded first
        // and failed after.
        shadowOf(inline).getWebViewClient().onPageFinished(inline, "about:blank");
        shadowOf(inline).getWebViewClient().onReceivedError(inline, -2, "host lookup", "about:blank");
        AdRun.until(() -> calls.contains("failedToLoad(banner)"));
        // The first five listener calls, in order, for one inline request.
        assertEquals(Arrays.asList("attemptingToLoad(banner)", "startRequestToServer()", "finishRequestToServer()",
                "didLoad(banner, false)", "failedToLoad(banner)"), calls.subList(0, 5));

        WebView redirect = showBanner(run, "banner-redirect");
        String creative = "http://127.0.0.1:8642/creative.html";
        assertEquals(creative, shadowOf(redirect).getLastLoadedUrl());
        WebViewClient client = shadowOf(redirect).getWebViewClient();
        // Here the error comes between the start and the finish of the creative URL, so the finish
        // must not report loaded.
        client.onPageStarted(redirect, creative, null);
        client.onReceivedError(redirect, -2, "host lookup", creative);
        client.onPageFinished(redirect, creative);
        AdRun.until(() -> calls.contains("failedToLoad(banner-redirect)"));
        assertFalse(calls.toString(), calls.contains("didLoad(banner-redirect, false)"));

        WebView posted = showBanner(run, "banner-post");
        // The post zone loads neither by URL nor, even after its adaptor resumes, as data.
        assertNull(shadowOf(posted).getLastLoadedUrl());
        AdRun.<RentavikScriptAdaptor>field(AdRun.field(run.banner, "mCurrent"), "mAdaptor").resume();
        assertNull(shadowOf(posted).getLastLoadDataWithBaseURL());
    }

    @Test
    public void aBannerKeepsAskingAfterItsSessionLifeWhenAnAnswerFails()
    {
        AdRun run = new AdRun();
        List<String> calls = AdRun.record(run.banner);
        showBanner(run, "banner");
        View shown = run.banner.getChildAt(0);
        run.banner.setZoneId("unknown");
        // Sixty seconds of looper time bring a refresh; the unknown zone fails and the shown
        // creative stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AdRun.until(() -> calls.contains("failedToLoad(unknown)"));
        assertSame(shown, run.banner.getChildAt(0));
        run.banner.setZoneId("banner");
        // With a working zone again, the next refresh must replace the creative.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AdRun.until(() -> run.banner.getChildAt(0) != shown);
    }

    @Test
    public void aTappedBannerIsTrackedAndOpensThePageItWentTo()
    {
        AdRun run = new AdRun();
        List<String> calls = AdRun.record(run.banner);
        WebView view = showBanner(run, "banner");
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, "about:blank");
        // Returning true keeps the web view from following the link; the tap below is then
        // expected to report a click and open that URL in another activity.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:8642/landing?from=banner"));
        tap(run.banner.getChildAt(0));
        assertTrue(calls.contains("adNetworkWasClicked(rentavikScript)"));
        Intent landing = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("http://127.0.0.1:8642/landing?from=banner", landing.getDataString());
        // The click must also reach the server's log as a tracking request for the zone.
        AdRun.until(() -> AdRun.serverRequests().contains("GET /track/click?zone=banner"));
    }

    @Test
    public void scriptInterstitialShowsFullScreenAndClosesAfterItsShowtimeOrFromItsPage() throws Exception
    {
        AdRun run = new AdRun();
        AdRun.until(() -> AdRun.<Boolean>field(run.controller, "mAdPrecached"));
        // Resumes the precached adaptor, read by reflection, before the show.
        AdRun.<RentavikScriptAdaptor>field(AdRun.field(run.interstitial, "mPrecached"), "mAdaptor").resume();
        run.core("{'method':'showInterstitial','id':9}");
        Intent intent = shadowOf(run.activity).getNextStartedActivity();
        // Builds the full-screen activity from the started intent, since Robolectric only records
        // startActivity.
        ActivityController<RentavikFullscreenActivity> shown = Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).setup();
        ScriptFullscreen fullscreen = (ScriptFullscreen) shown.get().mView;
        // The full-screen view's adaptor shares the interstitial's context.
        assertSame(run.interstitial.getContext(), fullscreen.mAdaptor.getContext());
        WebView page = fullscreen.mViewFactory.getActiveView();
        assertNull(shadowOf(page).getLastLoadedUrl());
        // Still open after 4 s and finishing by 5 s, so the showtime lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(shown.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        assertFalse(ScriptFullscreen.sIsShowing);
        // Drains older replies, so only the answer to id 9 remains.
        run.replies();
        run.app.pause().resume();
        // Returning to the app answers the show once, with OK.
        assertEquals(Arrays.asList("{'result':'OK','error':0,'id':9}"), run.replies());

        // A second activity from the same intent, used to exercise the page bridge.
        ActivityController<RentavikFullscreenActivity> again = Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).setup();
        Object bridge = shadowOf(((ScriptFullscreen) again.get().mView).mViewFactory.getActiveView()).getJavascriptInterface("ScriptActivity");
        // From the app's target on, a page reaches only the bridge's annotated methods.
        assertTrue(run.activity.getApplicationInfo().targetSdkVersion >= 17);
        assertNotNull(bridge.getClass().getMethod("closeActivity").getAnnotation(JavascriptInterface.class));
        assertNotNull(bridge.getClass().getMethod("openExternalURL", String.class).getAnnotation(JavascriptInterface.class));
        ((IJsBridge) bridge).openExternalURL("http://127.0.0.1:8642/landing");
        // openExternalURL must start an activity for that URL, and closeActivity must then finish
        // the full-screen activity.
        assertEquals("http://127.0.0.1:8642/landing", shadowOf(again.get()).getNextStartedActivity().getDataString());
        ((IJsBridge) bridge).closeActivity();
        assertTrue(again.get().isFinishing());
    }

    @Test
    public void ormmaCreativeReportsExpandCloseHideAndShow() throws Exception
    {
        AdRun run = new AdRun();
        List<String> calls = AdRun.record(run.banner);
        // The ORMMA zone yields an OrmmaView whose loaded data defines window.ormma.
        OrmmaView view = (OrmmaView) showBanner(run, "ormma");
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("window.ormma"));
        Object bridge = shadowOf(view).getJavascriptInterface("ormmaview");
        // Calls each bridge method the way a page would, after checking its annotation; the second
        // close has a different effect from the first.
        for (String call : new String[] {"expand", "close", "close", "show"})
        {
            java.lang.reflect.Method method = bridge.getClass().getMethod(call);
            assertNotNull(method.getAnnotation(JavascriptInterface.class));
            method.setAccessible(true);
            method.invoke(bridge);
            shadowOf(Looper.getMainLooper()).idle();
            if (call.equals("expand"))
            {
                // Expanding fills the parent's height.
                assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
            }
        }
        assertEquals(View.VISIBLE, view.getVisibility());
        // subList(3, 7) skips the first three calls, which for the inline zone in the first test
        // are attemptingToLoad and the two request reports; the first close collapses the view and
        // the second hides it.
        assertEquals(Arrays.asList("onExpand(true)", "onCollapse()", "onHide()", "onShow()"), calls.subList(3, 7));
        // After show, the view is back at 50 density-independent pixels high, within one pixel.
        assertEquals(run.banner.getResources().getDisplayMetrics().density * 50, view.getLayoutParams().height, 1);
    }
}
