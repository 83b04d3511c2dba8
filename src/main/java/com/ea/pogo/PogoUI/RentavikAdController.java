/*
 * Connects JSON commands from native code to one banner ad view and one interstitial ad view. Init
 * builds both views, starts precaching the interstitial and registers this object with
 * JavaCppEndPoint. After that, OnReceiveMessage turns each message into a Command and dispatches
 * on its method name, and view work is posted to the activity's UI thread. Interstitial outcomes
 * go back through SendInterstitialConfirmMsg as a JSON Result that carries the id of the last
 * showInterstitial command. The flags mAdPrecached, mNoAds and mShowHideCounter are shared by
 * message handling, SDK callbacks and the lifecycle methods, which the host activity must forward
 * after calling Init.
 */
package com.ea.pogo.PogoUI;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rentavik.lib.ui.AdSize;
import com.rentavik.lib.ui.RentavikView;
import com.rentavik.lib.ui.IRentavikAdListener;
import com.ea.CrossLangPipe.IJavaCppEndPointListener;
import com.ea.CrossLangPipe.JavaCppEndPoint;
import com.greystripe.android.sdk.GSSDK;

import org.codehaus.jackson.map.ObjectMapper;

public class RentavikAdController implements IJavaCppEndPointListener
{
    /**
     * Null until Init runs; every UI post and Handler in this class goes through it.
     */
    private Activity mActivity;
    private RentavikView mBanner;
    private RentavikView mInterstitial;
    private LinearLayout mBannerAdLayout;
    
    /**
     * Id of the most recent showInterstitial command; every confirm reply echoes it, so a newer
     * request made before the reply overwrites the id.
     */
    private int mLastInterstitialCmdId;
    /**
     * Codes sent in Result.error: 0 on success, 1001 when nothing is precached, 1002 when the SDK
     * fails to display, 1003 when the reply cannot be serialized.
     */
    private final int ERROR_NONE = 0;
    private final int ERROR_NOT_READY = 1001;
    private final int ERROR_FAILED_TO_DISPLAY = 1002;
    private final int ERROR_INTERNAL = 1003;
    /**
     * Set by didPrecacheAd and cleared when an ad is requested or fails to display;
     * showInterstitial checks it.
     */
    private boolean mAdPrecached = false;
    /**
     * Example: show, show, hide leaves 1, so the banner stays up; only the show that finds the
     * count at 0 or below adds the view.
     */
    private int mShowHideCounter = 0; // Balance of show/hide banner requests
    private boolean mNoAds = false; // Set to true if we should not show ads
    /**
     * Zero means no confirm is pending; onResume confirms only within 60000 ms of this stamp.
     */
    private long mLastTimeRequestInterstitial = 0; // Time when we last requested interstitial ads

    /**
     * While true, a banner size change triggers a relayout; AddBanner and RemoveBanner set it
     * false.
     */
    private boolean mShouldRelayoutAfterSizeChanged = true;
    /**
     * Shared for reading Commands and writing Results.
     */
    private ObjectMapper mapper = new ObjectMapper();

    private boolean white = true;
    
    /**
     * Must run on the UI thread; does nothing while no banner layout is attached.
     */
    private void relayoutBannerAd()
    {
        Log.i("BannerAD, relayoutBannerAd", "relayout banner ad");

        if (mBannerAdLayout != null)
        {
            mBannerAdLayout.requestLayout();
            mBannerAdLayout.invalidate();
        }
    }

    /**
     * Posts the relayout to the UI thread, so SDK callbacks on any thread can call it.
     */
    public void refreshBannerAd()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                relayoutBannerAd();
            }
        });
    }

    /**
     * If serialization throws, a hand-built reply still reaches native code with the same id, e.g.
     * id 7 gives {"result":"FAIL","error":1003,"id":7}.
     */
    public void SendInterstitialConfirmMsg(String result, int error)
    {
        Result r = new Result();
        r.result = result;
        r.error = error;
        r.id = mLastInterstitialCmdId;

        String sJson;
        
        try
        {   
            sJson = mapper.writeValueAsString(r);
        }
        catch (Throwable e) {
            Log.e("SendInterstitialConfirmMsg::Failed to generate confirm msg. Reason:", e.toString());
            sJson = "{\"result\":\"FAIL\",\"error\":"+ERROR_INTERNAL+",\"id\":"+r.id+"}";
        }
        
        Log.i("Msg To Cpp", sJson);

        JavaCppEndPoint.Send(sJson);
    }
    
    /**
     * Call once before any other method; refreshT is applied only to the banner's session life.
     */
    public void Init(Activity context, String pubId, String bannerZoneId, String interstitialZoneId, int refreshT)
    {
        GSSDK.initialize(context.getApplicationContext(), "GREYSTRIPE_APP_ID");

        mActivity = context;

        mBanner = new RentavikView(context);
        mBanner.setPublisherId(pubId);
        mBanner.setZoneId(bannerZoneId);
        mBanner.setRentavikViewId("bannerRentavikView");
        mBanner.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); // Default banner add position - bottom of the screen
        // Only the size-change callback does any work; the other banner events are ignored.
        mBanner.setRentavikAdListener(new IRentavikAdListener()
        {
            @Override
            public void attemptingToLoad(String adZoneId)
            {
            }

            @Override
            public void onExpand(boolean willFillScreen)
            {
            }

            @Override
            public void onCollapse()
            {
            }

            @Override
            public void onHide()
            {
            }

            @Override
            public void onShow()
            {
            }

            @Override
            public void failedToLoad(String adZoneId)
            {
            }

            @Override
            public void didLoad(String adZoneId, boolean isThirdPartySDK)
            {
            }

            @Override
            public void adNetworkWasClicked(String adNetwork)
            {
            }

            @Override
            public void adNetworkPresentFullScreen(String adNetwork)
            {
            }

            @Override
            public void adNetworkDismissFullScreen(String adNetwork)
            {
            }

            @Override
            public void requestThrottled(int timeToWaitMillis)
            {
            }

            @Override
            public void didPrecacheAd(String adZoneId)
            {
            }

            @Override
            public void failedToDisplayAds() {
            }

            @Override
            public void startRequestToServer()
            {
            }

            @Override
            public void finishRequestToServer()
            {
            }
            
            public void viewDidChangeSize(AdSize newSize, AdSize prevSize)
            {
                Log.i("BannerAD, viewDidChangeSize", " ---- "+prevSize.getWidth()+","+prevSize.getHeight()+" -> "+newSize.getWidth()+","+newSize.getHeight());
                if (mShouldRelayoutAfterSizeChanged)
                {
                    refreshBannerAd();
                }
            }
        });
        // The interstitial is not given a session life.
        mBanner.setDefaultSessionLife(refreshT);
        
        mInterstitial = new RentavikView(context);
        mInterstitial.setPublisherId(pubId);
        mInterstitial.setZoneId(interstitialZoneId);
        mInterstitial.setRentavikViewId("interstitialRentavikView");
        // These callbacks maintain mAdPrecached and send the confirm replies for interstitials.
        mInterstitial.setRentavikAdListener(new IRentavikAdListener()
        {
            @Override
            public void attemptingToLoad(String adZoneId)
            {
                Log.i("Interstitial", "attemptingToLoad");
            }

            @Override
            public void onExpand(boolean willFillScreen)
            {
            }

            @Override
            public void onCollapse()
            {
            }

            @Override
            public void onHide()
            {
            }

            @Override
            public void onShow()
            {
            }

            @Override
            public void failedToLoad(String adZoneId)
            {
                Log.i("Interstitial", "failedToLoad");
            }

            @Override
            public void didLoad(String adZoneId, boolean isThirdPartySDK)
            {
                Log.i("Interstitial", "didLoad");
            }

            @Override
            public void adNetworkWasClicked(String adNetwork)
            {
                Log.i("Interstitial", "adNetworkWasClicked");
            }

            @Override
            public void adNetworkPresentFullScreen(String adNetwork)
            {
                Log.i("Interstitial", "adNetworkPresentFullScreen");
            }

            @Override
            public void adNetworkDismissFullScreen(String adNetwork)
            {
                // Zeroing the stamp makes onResume see a gap far above 60000 ms, so it skips its
                // own confirm.
                Log.i("Interstitial", "adNetworkDismissFullScreen");
                // Send dismiss msg to PogoCore right now; the return to the game sends no second one.
                mLastTimeRequestInterstitial = 0;
                SendInterstitialConfirmMsg("OK", ERROR_NONE);
            }

            @Override
            public void requestThrottled(int timeToWaitMillis)
            {
                Log.i("Interstitial", "requestThrottled");

                // Retries precaching after the SDK's wait; posting to the main looper keeps the
                // call on the UI thread.
                Handler mainHandler = new Handler(mActivity.getMainLooper());
                mainHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mInterstitial.precacheAd();
                    }
                }, timeToWaitMillis);
            }

            @Override
            public void didPrecacheAd(String adZoneId)
            {
                Log.i("Interstitial", "didPrecacheAd");
                mAdPrecached = true;
            }

            @Override
            public void failedToDisplayAds()
            {
                Log.i("Interstitial", "failedToDisplayAds");
                // Cleared first, so a showInterstitial arriving before the new precache finishes
                // replies with ERROR_NOT_READY.
                mAdPrecached = false;
                // Try to precache again
                mInterstitial.precacheAd();
                // Send error msg to PogoCore
                SendInterstitialConfirmMsg("FAIL", ERROR_FAILED_TO_DISPLAY);
            }

            @Override
            public void startRequestToServer()
            {
                Log.i("Interstitial", "startRequestToServer");
            }

            @Override
            public void finishRequestToServer()
            {
                Log.i("Interstitial", "finishRequestToServer");

            }

            public void viewDidChangeSize(AdSize newSize, AdSize prevSize) { }
        });
        // Start precaching right away
        mInterstitial.precacheAd();

        // Log level
        RentavikView.setLogLevel(android.util.Log.ERROR);

        // Add listener to Java <-> Cpp interface to listen for commands from Core
        JavaCppEndPoint.AddListener(this);
    }

    /**
     * The host activity must forward its pause here so both views stop their activity-bound work.
     */
    public void onPause()
    {
        mBanner.onHideActivity();
        mInterstitial.onHideActivity();
    }

    /**
     * Also restarts precaching if no interstitial is ready, for example after one was shown.
     */
    public void onResume()
    {
        mBanner.onShowActivity();
        mInterstitial.onShowActivity();

        if (!mAdPrecached)
        {
            mInterstitial.precacheAd();
        }

        // Example: requested at t and resumed at t+45000 gives 45000 < 60000, so OK is sent; at
        // t+90000 nothing is sent.
        long now = System.currentTimeMillis();

        // Returning to game within a minute from requesting the interstitial confirms it once
        if (( now - mLastTimeRequestInterstitial ) < 60000 )
        {
            mLastTimeRequestInterstitial = 0;
            SendInterstitialConfirmMsg("OK", ERROR_NONE);
        }
    }

    /**
     * Unregisters from the endpoint before destroying both views.
     */
    public void onDestroy()
    {
        JavaCppEndPoint.RemoveListener(this);
        mBanner.destroy();
        mInterstitial.destroy();
    }

    /**
     * Moves the show onto the UI thread, since OnReceiveMessage runs on the endpoint's thread.
     */
    public void RequestInterstitial()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.w("Ad", "Got request for interstitial!");
                showInterstitial();
            }
        });
    }

    /**
     * When an ad is precached, the reply comes later from the dismiss callback, onResume or
     * failedToDisplayAds. Otherwise FAIL with 1001 is sent at once.
     */
    public void showInterstitial()
    {
        if (mAdPrecached)
        {
            mInterstitial.sendRequestForAd();
            // Cleared so a second request before the next precache reports not ready.
            mAdPrecached = false;
            mLastTimeRequestInterstitial = System.currentTimeMillis();
        }
        else
        {
            //Third party sdk is not precached
            SendInterstitialConfirmMsg("FAIL", ERROR_NOT_READY);
        }
    }

    /**
     * params[0] must be present: "1" places the banner bottom-left and any other value
     * bottom-center.
     */
    public void AddBanner(Command cmd)
    {
        final Command cCmd = cmd;
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                // The banner and its wrapper are detached first because a view with a parent
                // cannot be added to another layout.
                if (mBannerAdLayout != null) {
                    ((ViewGroup) mBanner.getParent()).removeView(mBanner);

                    if (mBannerAdLayout.getParent() != null) {
                        ((ViewGroup) mBannerAdLayout.getParent()).removeView(mBannerAdLayout);
                    }
                }

                Log.w("Ad", "Add Banner into activity.");
                mBanner.sendRequestForAd();

                mShouldRelayoutAfterSizeChanged = false;

                // A full-size wrapper whose gravity positions the wrap-content banner over the
                // activity's existing content.
                mBannerAdLayout = new LinearLayout(mActivity);
                LinearLayout.LayoutParams lParamsBanner = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

                if (cCmd.params[0].equals("1")) // Landscape CW - bottom left
                {
                    mBannerAdLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                }
                else // Default
                {
                    mBannerAdLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                }

                mBannerAdLayout.addView(mBanner, lParamsBanner);

                mActivity.addContentView(mBannerAdLayout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
        });
    }

    /**
     * When no layout is attached this only pauses the banner; the wrapper is dropped so AddBanner
     * builds a new one.
     */
    public void RemoveBanner()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.w("Ad", "Remove Banner from activity!");
                mShouldRelayoutAfterSizeChanged = false;

                if (mBannerAdLayout != null) {
                    ((ViewGroup) mBanner.getParent()).removeView(mBanner);
                    if (mBannerAdLayout.getParent() != null) {
                        ((ViewGroup) mBannerAdLayout.getParent()).removeView(mBannerAdLayout);
                    }
                }
                mBanner.setPaused(true);
                mBannerAdLayout = null;
            }
        });
    }

    /**
     * Synchronized so messages are handled one at a time. Returns true for each recognized method,
     * even when ads are off, and false for an unknown method or any exception.
     */
    synchronized public boolean OnReceiveMessage(String msg)
    {
        Log.i("Msg From Cpp", msg);

        try
        {
            Command cmd = mapper.readValue(msg, Command.class);

            
            if (cmd.method.compareTo("showInterstitial")==0)
            {
                // With mNoAds true nothing is shown and no confirm reply is sent.
                if (mNoAds == false)
                {
                    mLastInterstitialCmdId = cmd.id;
                    RequestInterstitial();
                }
                return true;
            }
            // Counts up even when ads are off. Example: 0 adds the banner and becomes 1; a second
            // show leaves it added and gives 2.
            if (cmd.method.compareTo("showBannerAd")==0)
            {
                if (mNoAds == false)
                {
                    if (mShowHideCounter <= 0)
                        AddBanner(cmd);
                }
                mShowHideCounter++;
                return true;
            }
            // Example: 2 becomes 1 and the banner stays; 1 becomes 0 and it is removed; a hide at
            // 0 gives -1, which is reset to 0 without a second removal.
            if (cmd.method.compareTo("hideBannerAd")==0)
            {
                mShowHideCounter--;
                if (mShowHideCounter == 0)
                    RemoveBanner();
                if (mShowHideCounter < 0)
                    mShowHideCounter = 0; // sanity check
                return true;
            }
            if (cmd.method.compareTo("changeOrientation")==0)
            {
                // Any value other than 0, 2, 3 or 4, including 1, leaves the orientation
                // unchanged.
                if (cmd.params[0].equals("0")) // Default portrait
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if (cmd.params[0].equals("2")) // Landscape
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else if (cmd.params[0].equals("3")) // Reverse portrait
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else if (cmd.params[0].equals("4")) // Reverse landscape
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                return true;
            }
            if (cmd.method.compareTo("stopAds")==0)
            {
                // The counter is left as it is here; startAds resets it.
                mNoAds = true;
                RemoveBanner();
                return true;
            }
            if (cmd.method.compareTo("startAds")==0)
            {
                mNoAds = false;
                // The banner was removed at stopAds: the next show adds it again.
                mShowHideCounter = 0;
                if (!mAdPrecached)
                {
                    // A zero delay on the main looper still moves the precache onto the UI thread.
                    Handler mainHandler = new Handler(mActivity.getMainLooper());
                    mainHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mInterstitial.precacheAd();
                        }
                    }, 0);
                }
                return true;
            }
        }
        catch (Throwable e) {
            // Covers malformed JSON, a missing method and missing params; the message is then
            // reported as unhandled.
            Log.w("OnReceiveMessage::Failed to parse command string. Reason:", e.toString());
        }
        
        return false;
    }
}
