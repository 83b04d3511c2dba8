/*
 * Plays a video ad fullscreen inside a host activity, which passes its lifecycle, touch and key
 * callbacks in through IFullscreenView. onCreate reads the intent extras and this URL's
 * VideoPlayerParams, then builds a VideoView with a bottom toolbar holding a visit button and a
 * close button. If the video was not precached, it also shows a loading dialog and arms a
 * 10-second watchdog on a main-looper handler. MediaPlayer callbacks then decide the outcome:
 * preparation cancels the watchdog, starts midpoint tracking and reports a load, while an error or
 * the watchdog reports a failure and finishes the activity. Once the watchdog has fired,
 * mIsTimedOut turns every later completion, preparation or error callback into a no-op.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

final class VideoFullscreen implements RentavikFullscreenActivity.IFullscreenView, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener
{

    private static final String TAG = "VideoPlayerActivity";
    static final String VIDEO_URL = "videoUrl";
    static final String SHOW_CLOSE_AFTER = "showCloseAfter";
    static final String HIDE_CLOSE_AFTER = "hideCloseAfter";
    private static final LoggerExt LOG = LoggerExt.getInstance();
    /**
     * Unscaled toolbar height; init multiplies it by the value from Utils.getScale, so a scale of
     * 2.0 gives 96 pixels.
     */
    private static final int TOOLBAR_HEIGHT = 48;
    /**
     * Milliseconds a non-precached video may take to prepare before the watchdog gives up.
     */
    private static final int TIMEOUT_TO_LOAD = 10 * 1000;

    private float mScaleFactor;
    private int mToolBarHeight;

    private String mUrl;
    /**
     * How long, in milliseconds, the toolbar stays up after showToolbar; the HIDE_CLOSE_AFTER
     * extra replaces this default in init.
     */
    private int mHideCloseAfter = 7 * 1000;
    /**
     * Delay in milliseconds before the close button appears; it is unboxed when posted, so init
     * must set it before createToolBar runs.
     */
    private Integer mShowCloseAfter;

    private FrameLayout mRoot;
    private VideoView mVideo;
    private ProgressDialog mDialog;

    private RelativeLayout mToolbar;
    private ImageView mMoreButton;
    private ImageView mCloseButton;

    private VideoTracker mProgressWatcher;

    private VideoPlayerParams mParams;

    /**
     * mIsToolbarShowing decides whether a button tap acts or only reveals the toolbar, mIsShowing
     * is false between onPause and onResume so the hide runnable skips its work, and mIsTimedOut
     * is set only by the watchdog.
     */
    volatile boolean mIsToolbarShowing;
    volatile boolean mIsShowing;
    volatile boolean mIsTimedOut;

    Activity mActivity;

    private Handler mHandler;

    /**
     * Watchdog posted by watch(); unless onPrepared or a dialog cancel removes it within
     * TIMEOUT_TO_LOAD, it marks the timeout, closes the dialog, finishes the activity and reports
     * a "Timeout" failure.
     */
    private final Runnable mTimeout = new Runnable() {
        public void run() {
            LOG.logDebug(TAG, "Video loading timed out! Closing video...");
            mIsTimedOut = true;
            try {
                closeLoadingDialog();
                mActivity.finish();
                // The adaptor is held through a weak reference and may already be gone, in which
                // case no failure is reported.
                RentavikVideoAdaptor videoViewAdaptor = mParams.mComponent.get();
                if (videoViewAdaptor != null) {
                    videoViewAdaptor.getAdaptorListener()
                            .failedToLoad(RentavikVideoAdaptor.NETWORK_NAME, true, "Timeout");
                }
            } catch (Exception e) {
                // Exceptions are logged rather than thrown out of the handler callback.
                LOG.logError(TAG, Log.getStackTraceString(e));
            }
        }

    };

    /**
     * Returning false leaves every key to the activity's normal handling.
     */
    @Override
    public boolean onKey(Activity activity, int keyCode, KeyEvent keyEvent)
    {
        return false;
    }

    /**
     * Order matters: mVideo must exist before init because init hands it to the VideoTracker, and
     * init must run before watch, which needs mParams and mHandler.
     */
    public View onCreate(Bundle savedInstanceState, Activity activity)
    {
        mActivity = activity;
        mRoot = new FrameLayout(activity);
        mVideo = new VideoView(activity);
        init();
        watch();
        mIsShowing = true;
        // The dialog is only for a video still loading; a precached one starts without it.
        if (!mParams.mIsPrepared) {
            createLoadingDialog();
        }
        mVideo.setId(4);
        mVideo.setKeepScreenOn(true);
        mVideo.requestFocus();
        mVideo.setOnCompletionListener(this);
        mVideo.setOnPreparedListener(this);
        mVideo.setVideoPath(mUrl);
        mVideo.setOnErrorListener(this);
        // The video fills the root frame; the toolbar is added after it so it sits above the video
        // at the bottom edge.
        mRoot.addView(mVideo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER));
        createToolBar();
        return mRoot;
    }

    /**
     * Reads VIDEO_URL, HIDE_CLOSE_AFTER and SHOW_CLOSE_AFTER from the intent extras, and takes
     * this URL's VideoPlayerParams from RentavikVideoPlayerConfiguration.
     */
    private void init()
    {
        mScaleFactor = Utils.getScale(mActivity);
        mToolBarHeight = (int) (TOOLBAR_HEIGHT * mScaleFactor);
        // Main-looper handler, so the watchdog, toolbar hide and layout runnables all run on the
        // UI thread.
        mHandler = new Handler(mActivity.getMainLooper());

        final Bundle extras = mActivity.getIntent().getExtras();

        mUrl = extras.getString(VIDEO_URL);
        mHideCloseAfter = extras.getInt(HIDE_CLOSE_AFTER, mHideCloseAfter);

        mParams = RentavikVideoPlayerConfiguration.getVideoPlayerParams(mUrl);
        mProgressWatcher = new VideoTracker(mVideo, mParams.mMiddleVideoCallback);
        // getInt without a default yields 0 when the extra is absent, and the close button then
        // appears on the next pass of its message queue.
        mShowCloseAfter = extras.getInt(SHOW_CLOSE_AFTER);
        // The params are removed from the shared configuration once held in mParams, so this
        // screen consumes them.
        RentavikVideoPlayerConfiguration.removeVideoPlayerParams(mUrl);
    }

    /**
     * The watchdog is armed only for non-precached videos; stopTimeoutWatching uses the same check
     * when removing it.
     */
    private void watch()
    {
        if (!mParams.mIsPrepared) {
            LOG.logInfo(TAG, "Starting video load watchdog...");
            mHandler.postDelayed(mTimeout, TIMEOUT_TO_LOAD);
        }
    }

    private void createLoadingDialog()
    {
        mDialog = new ProgressDialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        mDialog.setCancelable(true);
        mDialog.setMessage("Loading video...");
        // Cancelling the dialog, for example with Back since it is cancelable, stops the watchdog
        // first. That way no timeout is reported for a screen the user already closed, and then
        // the activity finishes.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface)
            {
                dialogInterface.dismiss();
                stopTimeoutWatching();
                mActivity.finish();
            }
        });
        mDialog.setIndeterminate(true);
        mDialog.show();
    }

    private void createSkipButton()
    {
        mCloseButton = new ImageView(mActivity);
        mCloseButton.setId(3);
        mCloseButton.setPadding(0, 0, 0, 0);
        BitmapDrawable skipImage = (BitmapDrawable) Utils.getSkipImage(mActivity);
        mCloseButton.setImageDrawable(skipImage);
        // Stays hidden until postVisibleState shows it after mShowCloseAfter milliseconds.
        mCloseButton.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp = getLayoutParameters(skipImage);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mCloseButton.setLayoutParams(lp);
        postVisibleState();
        // While the toolbar is hidden, a tap only reveals it; a tap while it is shown finishes the
        // activity without sending any tracking request.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                if (mIsToolbarShowing) {
                    mActivity.finish();
                }
                else {
                    showToolbar();
                }
            }
        });
    }

    /**
     * Posted through the button's own queue, not mHandler, and nothing shown here removes it.
     */
    private void postVisibleState()
    {
        mCloseButton.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                mCloseButton.setVisibility(View.VISIBLE);
            }
        }, mShowCloseAfter);
    }

    /**
     * Scales a button image to the toolbar height while keeping its aspect ratio: a 200x50 bitmap
     * with a 96-pixel toolbar gives a factor of 1.92 and a width of 384 pixels.
     */
    private RelativeLayout.LayoutParams getLayoutParameters(BitmapDrawable image)
    {
        final int w = image.getBitmap().getWidth();
        final int h = image.getBitmap().getHeight();
        return new RelativeLayout.LayoutParams((int) (w * getImageHeightFactor(h)),
                mToolBarHeight);
    }

    private float getImageHeightFactor(float h)
    {
        return (float) mToolBarHeight / h;
    }

    private void createToolBar()
    {
        createToolBarLayout();
        createVisitButton();
        createSkipButton();
        mToolbar.addView(mMoreButton);
        mToolbar.addView(mCloseButton);
        mRoot.addView(mToolbar);
        // Keeps the toolbar drawn above the video in the frame.
        mRoot.bringChildToFront(mToolbar);
    }

    private void createToolBarLayout()
    {
        mToolbar = new RelativeLayout(mActivity);
        mToolbar.setId(1);
        // Starts invisible; onPrepared first reveals it one second after the video is ready.
        mToolbar.setVisibility(View.INVISIBLE);
        mToolbar.setBackgroundDrawable(Utils.getToolbarImage(mActivity));
        // Full width, mToolBarHeight tall, pinned to the bottom of the root frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mToolBarHeight,
                Gravity.BOTTOM);
        mToolbar.setLayoutParams(lp);
    }

    private void createVisitButton()
    {
        mMoreButton = new ImageView(mActivity);
        mMoreButton.setId(2);
        mMoreButton.setAdjustViewBounds(true);
        mMoreButton.setPadding(0, 0, 0, 0);
        BitmapDrawable img = (BitmapDrawable) Utils.getVisitSiteImage(mActivity);
        mMoreButton.setImageDrawable(img);
        RelativeLayout.LayoutParams lp = getLayoutParameters(img);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mMoreButton.setLayoutParams(lp);
        // Same two-step behavior as the close button: a tap on a hidden toolbar reveals it, and
        // only a tap while it is shown reports a "VideoInterstitial" click to the adaptor.
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                if (mIsToolbarShowing) {
                    RentavikVideoAdaptor videoViewAdaptor = mParams.mComponent.get();
                    if (videoViewAdaptor != null) {
                        videoViewAdaptor.getAdaptorListener().adWasClicked("VideoInterstitial", true);
                    }
                }
                else {
                    showToolbar();
                }
            }
        });
    }

    /**
     * Starts one own height below its place and fully transparent, then ends in place and opaque
     * over 500 ms; fillAfter keeps that end state.
     */
    private static void setPopupToolbar(ViewGroup vg)
    {
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(new AlphaAnimation(0, 1));
        animationSet.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0));
        animationSet.setDuration(500);
        animationSet.setFillAfter(true);
        vg.startAnimation(animationSet);
    }

    /**
     * Reverse of setPopupToolbar: slides one own height down while fading out over 500 ms.
     */
    private static void setPullDownToolbar(ViewGroup vg)
    {
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(new AlphaAnimation(1, 0));
        animationSet.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1));
        animationSet.setDuration(500);
        animationSet.setFillAfter(true);
        vg.startAnimation(animationSet);
    }

    /**
     * Sends the end-tracking URLs and closes the screen, unless the watchdog already timed out and
     * reported a failure.
     */
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (!mIsTimedOut) {
            LOG.logInfo(TAG, "Completed playing video file: {0}", mUrl);
            LOG.logInfo(TAG, "Sending watch-to-the-end track request...");
            VideoTracker.trackVideoEnd(mParams.mEndVideoCallback);
            mActivity.finish();
        }
    }

    /**
     * Consumes every touch; if the toolbar is hidden, a touch brings it up and posts a new hide
     * timer.
     */
    public boolean onTouchEvent(Activity activity, MotionEvent event)
    {
        if (!mIsToolbarShowing) {
            showToolbar();
        }
        return true;
    }

    /**
     * With mIsShowing cleared, a pending hide runnable does nothing, so a toolbar shown at pause
     * time stays up. The tracker is only paused here, and the loading dialog is dismissed without
     * stopping the watchdog.
     */
    public void onPause(Activity activity)
    {
        mIsShowing = false;
        mVideo.pause();
        mProgressWatcher.pause();
        closeLoadingDialog();
    }

    public void onDestroy(Activity activity)
    {
        // This clears the static flag shared across instances that marks a video as being on
        // screen. A watchdog still waiting would report a failure for a video the user left.
        sIsShowingVideoNow = false;
        stopTimeoutWatching();
        if (mProgressWatcher != null) {
            mProgressWatcher.cancel();
            mProgressWatcher = null;
        }
    }

    /**
     * This also runs right after onCreate on first display, so playback and tracking first start
     * here.
     */
    public void onResume(Activity activity)
    {
        mIsShowing = true;
        mVideo.start();
        resumeOrStartWatcher();
    }

    /**
     * Precached videos start the midpoint thread here, since onPrepared skips that for them;
     * non-precached ones get their thread from onPrepared, and here only the pause flag is
     * cleared.
     */
    private void resumeOrStartWatcher()
    {
        if (!mParams.mIsPrepared) {
            mProgressWatcher.resume();
        }
        else {
            LOG.logDebug(TAG, "Starting video progress watcher on precached video...");
            mProgressWatcher.startMiddlepointTracking();
        }
    }

    /**
     * Ignored after a timeout. Otherwise it removes the watchdog, starts midpoint tracking for a
     * non-precached video and relayouts. One second later it relayouts again and shows the
     * toolbar, and meanwhile it closes the dialog and reports didLoad.
     */
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        if (!mIsTimedOut) {
            stopTimeoutWatching();
            if (!mParams.mIsPrepared) {
                LOG.logDebug(TAG, "Starting video progress watcher on unprecached video...");
                mProgressWatcher.startMiddlepointTracking();
            }
            adjustLayout();
            mHandler.postDelayed(new Runnable() {
                public void run()
                {
                    adjustLayout();
                    showToolbar();
                }
            }, 1000);
            closeLoadingDialog();
            final RentavikVideoAdaptor videoViewAdaptor = mParams.mComponent.get();
            if (videoViewAdaptor != null) {
                videoViewAdaptor.getAdaptorListener().didLoad(RentavikVideoAdaptor.NETWORK_NAME, true);
            }
        }
    }

    /**
     * Forces a redraw and a new layout pass of both the root frame and the toolbar.
     */
    void adjustLayout()
    {
        mRoot.invalidate();
        mRoot.requestLayout();
        mToolbar.invalidate();
        mToolbar.requestLayout();
    }

    /**
     * Does nothing when no dialog was created, as for precached videos, or when it is no longer
     * showing.
     */
    private void closeLoadingDialog()
    {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Apart from onPrepared, callers invoke this only while the toolbar is hidden. The runnable it
     * posts hides the toolbar after mHideCloseAfter milliseconds unless the screen is paused.
     */
    private void showToolbar()
    {
        mToolbar.setVisibility(RelativeLayout.VISIBLE);
        setPopupToolbar(mToolbar);
        mIsToolbarShowing = true;
        mHandler.postDelayed(new Runnable() {
            public void run()
            {
                if (mIsShowing) {
                    setPullDownToolbar(mToolbar);
                    mToolbar.setVisibility(RelativeLayout.INVISIBLE);
                    mIsToolbarShowing = false;
                }
            }
        }, mHideCloseAfter);
    }

    static volatile boolean sIsShowingVideoNow;

    static final Integer IMPLEMENTATION_ID = 3;

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion and no end tracking is sent.
     */
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        if (!mIsTimedOut) {
            stopTimeoutWatching();
            mProgressWatcher.cancel();
            LOG.logWarning(TAG, "Error while playing video file: {0}", mUrl);
            mActivity.finish();
            RentavikVideoAdaptor videoViewAdaptor = mParams.mComponent.get();
            if (videoViewAdaptor != null) {
                videoViewAdaptor.getAdaptorListener().failedToLoad(RentavikVideoAdaptor.NETWORK_NAME, true, "");
            }
        }
        return true;
    }

    /**
     * Only non-precached videos armed the watchdog, so for precached ones there is nothing to
     * remove.
     */
    private void stopTimeoutWatching()
    {
        if (!mParams.mIsPrepared) {
            LOG.logInfo(TAG, "Video watchdog stopped.");
            mHandler.removeCallbacks(mTimeout);
        }
    }

    /**
     * Info events are logged and left unhandled by returning false.
     */
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
    {
        LOG.logWarning(TAG, "Info playing video file: {0}", mUrl);
        return false;
    }

    @Override
    public ViewGroup.LayoutParams getAttachParameters()
    {
        return null;
    }
}
