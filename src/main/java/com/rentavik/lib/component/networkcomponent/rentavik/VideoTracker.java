/*
 * Reports playback milestones of a VideoView as RequestManager track requests. When midpoint URLs
 * exist, the constructor builds a runnable that startMiddlepointTracking runs on a new thread.
 * That thread reads the duration, then polls the position about once a second and sends every
 * midpoint URL once half the duration is reached. pause and resume flip a volatile flag the loop
 * reads, cancel stops the loop for good, and trackVideoEnd separately sends the end URLs.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.widget.VideoView;

import com.rentavik.lib.network.request.RequestManager;
import com.rentavik.lib.util.LoggerExt;

import java.util.Arrays;

final class VideoTracker
{

    private static final String TAG = "VideoTracker";
    private static final LoggerExt LOG = LoggerExt.getInstance();
    /**
     * Milliseconds between position checks.
     */
    private static final int SLEEP_DELAY = 1000;

    private Runnable mTracker;

    volatile boolean mPaused;
    volatile boolean mCancelled;
    final VideoView mPlayer;
    final String[] mMiddleTrackUrl;

    VideoTracker(VideoView player, String[] middleVideoCallback)
    {
        mPlayer = player;
        mMiddleTrackUrl = middleVideoCallback;
        // Without midpoint URLs no runnable exists, so starting never launches a thread and pause
        // and cancel only set flags.
        if (middleVideoCallback != null && middleVideoCallback.length > 0) {
            mTracker = createTrackerRunnable();
        }
        else {
            LOG.logWarning(TAG, "Track video middle request will not be sent because of the url is null.");
        }
    }

    private Runnable createTrackerRunnable()
    {
        return new Runnable() {
            public void run()
            {
                int prev = 0;
                final int duration = getVideoDuration();
                LOG.logInfo(TAG, "Video duration: {0}", duration);
                // For a 30000 ms video midTime is 15000; a polled position of 15200 sends the
                // requests, and cancel then ends the loop.
                final int midTime = duration / 2;
                while (!mCancelled) {
                    // While paused, the position is not read until resume clears the flag.
                    if (!mPaused && prev < duration) {
                        prev = mPlayer.getCurrentPosition();
                        if (prev >= midTime && prev < duration) {
                            LOG.logInfo(TAG, "Sending track video middle request...");
                            sendRequest(mMiddleTrackUrl, "VideoTracker TrackMiddle");
                            cancel();
                        }
                        else {
                            sleep(SLEEP_DELAY);
                        }
                    }
                }
            }

            private void sendRequest(String[] middleVideoUrl, String requestId)
            {
                for (final String url : middleVideoUrl) {
                    RequestManager.makeTrackEventRequest(url, requestId);
                }
            }

            // Polls the player a few times until it reports a valid duration.
            private int getVideoDuration()
            {
                int videoDuration = -1;
                for (int i = 0; i < 3; i++) {
                    sleep(300);
                    videoDuration = mPlayer.getDuration();
                    if (videoDuration > 0) {
                        break;
                    }
                }
                return videoDuration;
            }
        };
    }

    /**
     * An interrupt only cuts the wait short; the exception is swallowed.
     */
    static void sleep(int delay)
    {
        try {
            Thread.sleep(delay);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Each call starts a fresh thread named after the URL list; after cancel, mTracker is null and
     * nothing starts.
     */
    void startMiddlepointTracking()
    {
        if (mTracker != null) {
            LOG.logDebug(TAG, "Started middle point tracker...");
            final Thread thread = new Thread(mTracker);
            thread.setName(Arrays.toString(mMiddleTrackUrl) + " tracker");
            thread.start();
        }
    }

    void pause()
    {
        setPaused(true);
    }

    void resume()
    {
        setPaused(false);
    }

    private void setPaused(boolean paused)
    {
        if (mTracker != null) {
            LOG.logDebug(TAG, paused ? "Pause video watch thread." : "Unpause video watch thread.");
        }
        mPaused = paused;
    }

    /**
     * Repeated calls do nothing; the first one pauses, drops the runnable and sets mCancelled,
     * which the running loop checks on its next pass.
     */
    void cancel()
    {
        if (!mCancelled) {
            setPaused(true);
            if (mTracker != null) {
                LOG.logDebug(TAG, "Cancel video watch thread.");
                mTracker = null;
            }
            mCancelled = true;
        }
    }

    /**
     * Sends one request per URL; null entries are skipped with a warning.
     */
    static void trackVideoEnd(String[] endVideoUrl)
    {

        for (final String url : endVideoUrl) {
            sendRequest(url, "VideoTracker TrackEnd",
                    "Can not send watch-to-the-end track request because of urls are null");
        }
    }

    private static void sendRequest(String requestVideoUrl, String requestId, String failMessage)
    {
        if (requestVideoUrl != null) {
            RequestManager.makeTrackEventRequest(requestVideoUrl, requestId);
        }
        else {
            LOG.logWarning(TAG, failMessage);
        }
    }

}
