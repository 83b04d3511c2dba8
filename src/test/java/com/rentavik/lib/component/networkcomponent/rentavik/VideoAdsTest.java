/*
 * Robolectric tests of the video ad path. They cover precaching a video interstitial, playing it
 * from the on-disk video cache while tracking requests reach the loopback server, the timeout when
 * a video never gets prepared, the cache's configured size and eviction, and the HTML5 video pane
 * opened from a creative's JavaScript alert. VideoCache and ServerConfigurationService keep static
 * state that would otherwise pass from one test to the next, so the setup method resets both by
 * reflection before each test. Waits on background work go through AdRun.until with a condition,
 * such as a request appearing in AdRun.serverRequests.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.rentavik.lib.AdRun;
import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.service.ServerConfigurationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest
{
    /**
     * Loopback port 8642 on the ad server. The cache names its file after this string's hashCode,
     * so each appended query such as "?evict" or "?chunked" gets its own cache entry.
     */
    private static final String VIDEO = "http://127.0.0.1:8642/video.mp4";

    /** Each test starts as a new app does: the card mounted, no video cache made or configured. */
    @Before
    public void mountSdCardAndForgetTheCache() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives external storage 100000 total, free and available blocks so downloads have room;
        // the eviction test later registers zero free and available blocks to model a full card.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Configuring with an empty map comes before the singleton is dropped, so settings read
        // through the static getTTL also go back to defaults; the first test expects a one-week
        // TTL and a 20 MB size.
        VideoCache.getInstance(RuntimeEnvironment.getApplication()).configure(new HashMap<String, Object>());
        Field cache = VideoCache.class.getDeclaredField("sInstance");
        cache.setAccessible(true);
        cache.set(null, null);
        // The static RECIPIENTS list is emptied so entries added during one test are not still
        // present in the next.
        Field recipients = ServerConfigurationService.class.getDeclaredField("RECIPIENTS");
        recipients.setAccessible(true);
        ((List<?>) recipients.get(null)).clear();
    }

    @Test
    public void videoInterstitialIsDownloadedThenPlayedFromTheCacheAndTracked() throws Exception
    {
        AdRun run = new AdRun();
        AdRun.until(() -> AdRun.<Boolean>field(run.controller, "mAdPrecached"));
        run.interstitial.setZoneId("video");
        run.interstitial.precacheAd();
        // First wait for the video download to reach the server, then for the precached holder's
        // adaptor to be the video adaptor, before reading the cache.
        AdRun.until(() -> AdRun.serverRequests().contains("GET /video.mp4"));
        AdRun.until(() -> AdRun.field(run.interstitial, "mPrecached") != null
                && AdRun.field(AdRun.field(run.interstitial, "mPrecached"), "mAdaptor") instanceof RentavikVideoAdaptor);
        String cached = VideoCache.getInstance().hasFileInCache(VIDEO);
        // The cache file is cacheDir/<decimal hashCode of the url>; hashCode is an int and may be
        // negative, giving a name like "-12345".
        assertEquals(new File(VideoCache.getInstance().getCacheDir(), String.valueOf(VIDEO.hashCode())).getAbsolutePath(), cached);
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, the default TTL.
        assertEquals(7L * 24 * 60 * 60 * 1000, (long) VideoCache.getTTL());
        // 20 × 1024 × 1024 = 20,971,520 bytes, the default cache size.
        assertEquals(20L * 1024 * 1024, AdRun.<AtomicLong>field(VideoCache.getInstance(), "CACHE_SIZE").get());

        run.core("{'method':'showInterstitial','id':11}");
        Intent intent = shadowOf(run.activity).getNextStartedActivity();
        // The started intent is expected to carry the local cached path, not the remote url.
        assertEquals(cached, intent.getStringExtra(VideoFullscreen.VIDEO_URL));
        // Robolectric records started activities without launching them, so the fullscreen
        // activity is built by hand from the recorded intent.
        ActivityController<RentavikFullscreenActivity> shown = Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).create();
        VideoFullscreen fullscreen = (VideoFullscreen) shown.get().mView;
        VideoView video = AdRun.field(fullscreen, "mVideo");
        assertEquals(cached, shadowOf(video).getVideoPath());
        // With a 4000 ms duration, seeking to 2500 puts playback past the halfway mark of 2000 ms,
        // and the test then waits for the middle tracking request.
        shadowOf(video).setDuration(4000);
        video.seekTo(2500);
        shown.start().resume().visible();
        AdRun.until(() -> AdRun.serverRequests().contains("GET /track/middle?zone=video"));

        View skip = AdRun.field(fullscreen, "mCloseButton");
        assertEquals(View.GONE, skip.getVisibility());
        // The close button is expected hidden at first and shown once 3000 ms of main-looper time
        // have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, skip.getVisibility());

        shown.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        View visit = AdRun.field(fullscreen, "mMoreButton");
        visit.performClick();
        // The landing page is expected to open as a new activity whose data is the landing url.
        assertEquals("http://127.0.0.1:8642/landing", shadowOf(run.activity).getNextStartedActivity().getDataString());
        AdRun.until(() -> AdRun.serverRequests().contains("GET /track/click?zone=video"));

        // Calling onCompletion directly stands in for the end of playback; the activity should
        // finish and the end tracking request should follow.
        fullscreen.onCompletion(null);
        assertTrue(shown.get().isFinishing());
        AdRun.until(() -> AdRun.serverRequests().contains("GET /track/end?zone=video"));
    }

    @Test
    public void aVideoNotPreparedInTimeFailsAsTimedOutUnlessTheUserLeftIt()
    {
        AdRun run = new AdRun();
        final List<String> failures = new CopyOnWriteArrayList<String>();
        // A dynamic proxy records each failedToLoad call as its first and third arguments joined
        // by a space, and returns null for every method call.
        IRentavikAdaptorListener listener = (IRentavikAdaptorListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IRentavikAdaptorListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("failedToLoad")) failures.add(args[0] + " " + args[2]);
                    return null;
                });
        ResponseBean answer = new ResponseBean();
        answer.data = new ResponseBean.ResponseData();
        // The query makes a url distinct from VIDEO, so it has its own cache key.
        answer.data.videoUrl = VIDEO + "?uncached";
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(RentavikAdaptorFactory.CONTEXT, run.activity);
        config.put(RentavikAdaptorFactory.FULL_RESPONSE, answer);
        config.put(RentavikAdaptorFactory.LISTENER, listener);
        RentavikAdaptorFactory factory = new RentavikAdaptorFactory();
        factory.initialize(config);
        RentavikVideoAdaptor adaptor = (RentavikVideoAdaptor) factory.createAdaptor(config);
        adaptor.getNewAd();
        Intent intent = shadowOf(run.activity).getNextStartedActivity();
        // The user opens and then leaves the fullscreen activity; once the 10000 ms have passed,
        // no failure is expected.
        Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(failures.isEmpty());

        adaptor.getNewAd();
        intent = shadowOf(run.activity).getNextStartedActivity();
        ActivityController<RentavikFullscreenActivity> shown = Robolectric.buildActivity(RentavikFullscreenActivity.class, intent).setup();
        // At 9900 ms the activity should still be open; another 100 ms, reaching 10000 ms, should
        // finish it and report one "Timeout" failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertFalse(shown.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown.get().isFinishing());
        assertEquals("[rentavikVideo Timeout]", failures.toString());
    }

    @Test
    public void theCacheKeepsTheServersSizeAndEvictsTheOldestFilesFirst() throws Exception
    {
        AdRun run = new AdRun();
        VideoCache cache = VideoCache.getInstance(run.activity);
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("videocachesize", "1");
        cache.configure(config);
        // Only the size key is given, yet the TTL is expected to differ from the one-week default,
        // so configure is expected to change the TTL too.
        assertEquals(14515200000L, (long) VideoCache.getTTL());
        config.put("videocachesize", "3000");
        cache.configure(config);
        // The value is read as megabytes: 3000 × 1024 × 1024 = 3,145,728,000 bytes, which is more
        // than Integer.MAX_VALUE, hence the long arithmetic and AtomicLong.
        assertEquals(3000L * 1024 * 1024, AdRun.<AtomicLong>field(cache, "CACHE_SIZE").get());
        config.put("videocachesize", "1");
        // Back to 1 MB, which is 1,048,576 bytes, the limit for the eviction check.
        cache.configure(config);
        File dir = cache.getCacheDir();
        dir.mkdirs();
        // The directory is emptied so only the two seeded files count toward the limit.
        for (File file : dir.listFiles())
        {
            file.delete();
        }
        File oldest = new File(dir, "1"), older = new File(dir, "2");
        for (File file : new File[] {oldest, older})
        {
            try (RandomAccessFile data = new RandomAccessFile(file, "rw"))
            {
                // Each seeded file is 600 × 1024 = 614,400 bytes; together they make 1,228,800
                // bytes, over the 1 MB limit.
                data.setLength(600 * 1024);
            }
        }
        long now = System.currentTimeMillis();
        // "1" is made 2,000,000 ms old and "2" 1,000,000 ms old, so their last-modified times give
        // the order of age.
        oldest.setLastModified(now - 2000000);
        older.setLastModified(now - 1000000);
        cache.cacheVideo(VIDEO + "?evict");
        AdRun.until(() -> cache.hasFileInCache(VIDEO + "?evict") != null);
        // Only the oldest file is expected to be removed.
        assertFalse(oldest.exists());
        assertTrue(older.exists());
        config.clear();
        // An empty configuration is applied again, as in setup, so the 1 MB limit does not apply
        // to the downloads below.
        cache.configure(config);

        // A video sent without its length is kept whole, and a chunk left by a failed try is not added to.
        String chunked = VIDEO + "?chunked";
        java.nio.file.Files.write(new File(dir, "_" + chunked.hashCode()).toPath(), new byte[100]);
        cache.cacheVideo(chunked);
        AdRun.until(() -> cache.hasFileInCache(chunked) != null);
        // The final file must equal the whole served video; the path is relative, so the test
        // expects the working directory to be the project root.
        assertEquals(new File("stubs/adserver/video.mp4").length(), new File(cache.hasFileInCache(chunked)).length());

        // The card's free space, not its size, bounds a download; an offline try leaves the url free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
        cache.cacheVideo(VIDEO + "?full");
        AdRun.until(() -> !cache.isLoadingNow(VIDEO + "?full"));
        // With zero free and available blocks, the test expects loading to stop with nothing
        // cached.
        assertNull(cache.hasFileInCache(VIDEO + "?full"));
        shadowOf((android.net.ConnectivityManager) run.activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cache.cacheVideo(VIDEO + "?offline");
        // This part passes as soon as the url stops loading; it makes no assertion about the file.
        AdRun.until(() -> !cache.isLoadingNow(VIDEO + "?offline"));
    }

    @Test
    public void html5VideoInACreativeOpensThePaneAndGivesThePageBack() throws Exception
    {
        AdRun run = new AdRun();
        CustomHTML5VideoView page = new CustomHTML5VideoView(run.activity);
        FrameLayout parent = new FrameLayout(run.activity);
        parent.addView(page);
        // JsResult has no public constructor; reflection builds one around a proxy receiver that
        // ignores every call.
        java.lang.reflect.Constructor<android.webkit.JsResult> constructor = android.webkit.JsResult.class
                .getDeclaredConstructor(Class.forName("android.webkit.JsResult$ResultReceiver"));
        constructor.setAccessible(true);
        Object receiver = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Class.forName("android.webkit.JsResult$ResultReceiver")}, (proxy, method, args) -> null);
        // The alert text carries the video url in the form pVideo="<url>".
        shadowOf(page).getWebChromeClient().onJsAlert(page, "about:blank", "pVideo=\"" + VIDEO + "\"", constructor.newInstance(receiver));
        // The page is expected to be replaced in its parent by another view while the pane is
        // open.
        assertNotSame(page, parent.getChildAt(0));
        assertTrue(page.isPlaying() || page.getParent() == null);
        // The playing video's time reaches the page on the UI thread.
        String before = shadowOf(page).getLastLoadedUrl();
        page.onPrepared(null);
        // The loop waits up to 200 × 10 ms = 2 s for work to appear on the main looper. The url
        // check right after it shows the page got nothing before that work runs.
        for (int wait = 0; wait < 200 && shadowOf(Looper.getMainLooper()).isIdle(); wait++)
        {
            Thread.sleep(10);
        }
        assertEquals(before, shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:rentavik_dispatchTimeupdate();", shadowOf(page).getLastLoadedUrl());
        // Completion should load the ended event and put the page back as its parent's only child.
        page.onCompletion(null);
        assertEquals("javascript:rentavik_dispatchEnded();", shadowOf(page).getLastLoadedUrl());
        assertSame(page, parent.getChildAt(0));
        assertEquals(1, parent.getChildCount());
    }
}
