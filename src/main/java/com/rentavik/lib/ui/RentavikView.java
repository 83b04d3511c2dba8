/*
 * Runs one ad zone on the main thread: a request built from the server setting, the publisher id
 * and the zone id runs on its own background thread, and its JSON answer is posted back. The
 * factory named by the answer makes an adaptor, which either shows a banner inside this layout or
 * presents an interstitial full screen. Only one request runs at a time, and three slots hold the
 * shown, precached and loading ads. A shown banner with a positive session life is asked for again
 * when that life ends, unless the view is paused or its activity is hidden.
 */
package com.rentavik.lib.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.component.networkcomponent.IAdaptorFactory;
import com.rentavik.lib.component.networkcomponent.greystripe.GreystripeAdaptorFactory;
import com.rentavik.lib.component.networkcomponent.rentavik.RentavikAdaptorFactory;
import com.rentavik.lib.component.networkcomponent.rentavik.VideoCache;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.network.request.RequestManager;
import com.rentavik.lib.network.request.SingleHostRequest;
import com.rentavik.lib.service.ServerConfigurationService;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the ads of one zone: asks the ad server named by the app's setting for an ad, creates the
 * adaptor of the network that the answer names, and shows a banner inside itself or an
 * interstitial full screen. A banner is asked for again after its session life.
 */
public class RentavikView extends LinearLayout {

  /** The name of the application's meta-data that gives the ad server's address. */
  public static final String SERVER_SETTING = "com.rentavik.lib.server";

  /** How long a client waits when it asks for an ad while a request is running. */
  static final int THROTTLE_MILLIS = 1000;

  private static final LoggerExt LOG = LoggerExt.getInstance();
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * The action code that an adaptor is asked about to learn whether it can precache an
   * interstitial itself.
   */
  private static final String PRECACHE_INTERSTITIAL = IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL.getCode();

  /**
   * Adaptor factories keyed by network name; the answer's network is looked up here, so an unknown
   * name yields no adaptor.
   */
  private final Map<String, IAdaptorFactory> mFactories = new HashMap<String, IAdaptorFactory>();
  /**
   * Bound to the main looper, so posted answers, loads and refreshes all run on the UI thread,
   * whichever thread posts them.
   */
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Null when the app's manifest has no server meta-data; every request then fails at once.
   */
  private final String mServer;

  private String mPublisherId;
  private String mZoneId;
  private String mViewId = "RentavikView";
  private IRentavikAdListener mListener;
  private int mSessionLife;
  /**
   * precacheAd sets mPrecacheMode and nothing clears it, so every later sendRequestForAd call
   * takes the precached path.
   */
  private boolean mPaused, mActivityHidden, mPrecacheMode;
  private String mPresentedNetwork;
  /**
   * Non-null while a request runs; it throttles new requests and is cleared when its answer is
   * handled or the view is destroyed.
   */
  private SingleHostRequest<ResponseBean> mRequest;

  /** The ad shown now, the one precached, and the one being precached. */
  private Ad mCurrent, mPrecached, mLoading;

  private final Runnable mRefresh = new Runnable() {
    @Override
    public void run() {
      if (!mPaused && !mActivityHidden) {
        requestAd(false);
      }
    }
  };

  public RentavikView(Context context) {
    super(context);
    RequestManager.init(context);
    mServer = readServerSetting(context);
    mFactories.put(RentavikAdaptorFactory.NETWORK_NAME, new RentavikAdaptorFactory());
    mFactories.put(GreystripeAdaptorFactory.NETWORK_NAME, new GreystripeAdaptorFactory());
    // The factories get the context and view id now; setRentavikViewId repeats this so that they
    // see a new id.
    initializeFactories();
  }

  public static void setLogLevel(int level) {
    LOG.setLevel(level);
  }

  public void setPublisherId(String publisherId) {
    mPublisherId = publisherId;
  }

  public void setZoneId(String zoneId) {
    mZoneId = zoneId;
  }

  public void setRentavikViewId(String viewId) {
    mViewId = viewId;
    initializeFactories();
  }

  public void setRentavikAdListener(IRentavikAdListener listener) {
    mListener = listener;
  }

  /** The seconds a banner shows before the next one is asked for; 0 shows it until replaced. */
  public void setDefaultSessionLife(int seconds) {
    mSessionLife = seconds;
  }

  /** The library's click handling runs first, then the client's. */
  @Override
  public void setOnClickListener(OnClickListener listener) {
    super.setOnClickListener(new RentavikClickWrapper(mClickListener, listener));
  }

  /** Shows the precached ad, or asks the server for a new one when this view does not precache. */
  public void sendRequestForAd() {
    setPaused(false);
    if (!mPrecacheMode) {
      requestAd(false);
      return;
    }
    // The precached slot is emptied before the ad is shown, so a precached ad is shown once; a
    // second call with no new precache reports failedToDisplayAds.
    Ad ad = mPrecached;
    mPrecached = null;
    if (ad == null) {
      mListener.failedToDisplayAds();
      return;
    }
    show(ad);
  }

  /** Asks the server for an ad and prepares it, to be shown by sendRequestForAd. */
  public void precacheAd() {
    mPrecacheMode = true;
    requestAd(true);
  }

  /** The activity showing this view is shown again: a full screen ad that it left is dismissed. */
  public void onShowActivity() {
    mActivityHidden = false;
    // The activity coming back ends the full screen ad, so its network is reported as dismissed
    // once and then cleared.
    if (mPresentedNetwork != null) {
      String network = mPresentedNetwork;
      mPresentedNetwork = null;
      mListener.adNetworkDismissFullScreen(network);
    }
    scheduleRefresh();
  }

  public void onHideActivity() {
    mActivityHidden = true;
    mHandler.removeCallbacks(mRefresh);
  }

  /** A paused view asks for no new banner by itself. */
  public void setPaused(boolean paused) {
    mPaused = paused;
    if (paused) {
      mHandler.removeCallbacks(mRefresh);
    } else {
      scheduleRefresh();
    }
  }

  public void destroy() {
    mHandler.removeCallbacks(mRefresh);
    if (mRequest != null) {
      mRequest.abort();
      mRequest = null;
    }
    for (Ad ad : new Ad[] {mCurrent, mPrecached, mLoading}) {
      if (ad != null) {
        ad.mAdaptor.destroy();
      }
    }
    mCurrent = mPrecached = mLoading = null;
    for (IAdaptorFactory factory : mFactories.values()) {
      factory.destroy();
    }
    removeAllViews();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (mListener != null) {
      mListener.viewDidChangeSize(new AdSize(w, h), new AdSize(oldw, oldh));
    }
  }

  /** Hands the factories this view's context and id, which their adaptors log under. */
  private void initializeFactories() {
    Map<String, Object> config = new HashMap<String, Object>();
    config.put(RentavikAdaptorFactory.CONTEXT, getContext());
    config.put(RentavikAdaptorFactory.VIEW_ID, mViewId);
    for (IAdaptorFactory factory : mFactories.values()) {
      factory.initialize(config);
    }
  }

  private static String readServerSetting(Context context) {
    try {
      Bundle metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      // Missing meta-data and a missing package both give null rather than throwing, and requestAd
      // reports the error.
      return metaData == null ? null : metaData.getString(SERVER_SETTING);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  private void requestAd(final boolean precache) {
    // A caller asking while a request runs is only told to wait THROTTLE_MILLIS. The running
    // request keeps its own precache flag, so a precacheAd made during a normal request gets no
    // precached ad from it.
    if (mRequest != null) {
      mListener.requestThrottled(THROTTLE_MILLIS);
      return;
    }
    // The listener is called here without a null check, so setRentavikAdListener must come before
    // any request.
    mListener.attemptingToLoad(mZoneId);
    if (mServer == null) {
      LOG.logError(mViewId, "No ad server: the application has no {0} meta-data.", SERVER_SETTING);
      mListener.failedToLoad(mZoneId);
      return;
    }
    // Appends a "zone" path segment and the pub and zone query parameters to the server address.
    // With publisher P and zone Z, the query is pub=P&zone=Z.
    String uri = Uri.parse(mServer).buildUpon().appendPath("zone")
        .appendQueryParameter("pub", mPublisherId).appendQueryParameter("zone", mZoneId).build().toString();
    mListener.startRequestToServer();
    mRequest = new SingleHostRequest<ResponseBean>(uri, mViewId) {
      @Override
      protected String makeRequest() {
        // Records this thread so that abort can interrupt a blocking read.
        setWorkerThread(Thread.currentThread());
        ResponseBean answer = null;
        try {
          HttpResponse response = Utils.makeGetRequest(getUri());
          String body = EntityUtils.toString(response.getEntity(), "UTF-8");
          // The body is read whatever the status; a non-200 answer leaves answer null and is then
          // handled like a failure.
          if (response.getStatusLine().getStatusCode() == 200) {
            answer = MAPPER.readValue(body, ResponseBean.class);
          } else {
            LOG.logWarning(mViewId, "Ad server answered {0}", response.getStatusLine());
          }
        } catch (Exception e) {
          LOG.logError(mViewId, "Ad request {0} failed: {1}", getUri(), e);
        }
        // answer stays null on any error, and the main thread then reports failedToLoad.
        final ResponseBean result = answer;
        final SingleHostRequest<ResponseBean> request = this;
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // Drops the answer of an aborted or replaced request. destroy aborts the request and
            // clears mRequest, so a late answer cannot create an adaptor on a destroyed view.
            if (mRequest == request && !isAborted()) {
              mRequest = null;
              mListener.finishRequestToServer();
              onAnswer(result, precache);
            }
          }
        });
        return null;
      }
    };
    mRequest.execute();
  }

  private void onAnswer(ResponseBean answer, boolean precache) {
    // A null answer and a network with no factory both lead to no adaptor, and so to failedToLoad.
    IAdaptorFactory factory = answer == null ? null : mFactories.get(answer.getNetwork());
    Map<String, Object> config = new HashMap<String, Object>();
    config.put(RentavikAdaptorFactory.FULL_RESPONSE, answer);
    config.put(RentavikAdaptorFactory.LISTENER, mAdaptorListener);
    IRentavikAdaptor adaptor = factory == null ? null : factory.createAdaptor(config);
    // After the adaptor, so that a part it makes (the video cache) is configured by this answer.
    if (answer != null && answer.getConfig() != null) {
      ServerConfigurationService.configure(answer.getConfig());
    }
    if (adaptor == null) {
      LOG.logWarning(mViewId, "No ad for zone {0}", mZoneId);
      mListener.failedToLoad(mZoneId);
      // A failed load still reschedules, so a shown banner keeps refreshing; with no banner shown,
      // nothing is scheduled.
      scheduleRefresh();
      return;
    }
    Ad ad = new Ad(adaptor, answer);
    if (!precache) {
      show(ad);
      return;
    }
    // Only one ad precaches at a time: an ad that is still loading is destroyed and replaced.
    discard(mLoading);
    mLoading = ad;
    // An interstitial precaches inside its adaptor when the adaptor can, and otherwise after the
    // video cache's download ends. A banner's view is prepared now and kept for show.
    if (adaptor.getAdType() == IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE) {
      if (adaptor.supports(PRECACHE_INTERSTITIAL)) {
        adaptor.precacheInterstitialAd();
      } else {
        precacheWhenDownloaded(ad);
      }
    } else {
      ad.mView = adaptor.precacheAd();
    }
  }

  /** The adaptor has started to download its video: it is precached once the download ends. */
  private void precacheWhenDownloaded(final Ad ad) {
    // Replaces any listener the video cache had; the new listener clears itself on the first
    // finished download, whatever its url.
    VideoCache.getInstance().setListener(new VideoCache.IVideoCacheListener() {
      @Override
      public void downloadStarted(String url) {
      }

      @Override
      public void downloadFinished(String url) {
        VideoCache.getInstance().setListener(null);
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            // The ad may have been replaced or dropped before the download ended; in that case
            // nothing is done.
            if (mLoading != ad) {
              return;
            }
            // The adaptor is asked again after the download; one that still lacks the action is
            // destroyed and reported as failed.
            if (ad.mAdaptor.supports(PRECACHE_INTERSTITIAL)) {
              ad.mAdaptor.precacheInterstitialAd();
            } else {
              mLoading = null;
              ad.mAdaptor.destroy();
              mListener.failedToLoad(mZoneId);
            }
          }
        });
      }
    });
  }

  private void show(Ad ad) {
    if (ad != mCurrent) {
      discard(mCurrent);
    }
    mCurrent = ad;
    IRentavikAdaptor adaptor = ad.mAdaptor;
    if (adaptor.getAdType() == IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE) {
      if (ad.mPrecached) {
        adaptor.showPrecachedInterstitialAd();
      } else {
        adaptor.getNewAd();
      }
      mPresentedNetwork = adaptor.getNetworkName();
      mListener.adNetworkPresentFullScreen(mPresentedNetwork);
      return;
    }
    // A precached banner's view is used; otherwise the adaptor makes a view now, and a null view
    // leaves this layout empty.
    View view = ad.mView != null ? ad.mView : adaptor.getNewAd();
    removeAllViews();
    if (view != null) {
      addView(view);
    }
    scheduleRefresh();
  }

  private void discard(Ad ad) {
    if (ad != null) {
      ad.mAdaptor.destroy();
    }
  }

  private void scheduleRefresh() {
    mHandler.removeCallbacks(mRefresh);
    // Only a banner with a positive session life, on a visible and unpaused view, is refreshed.
    // Example: a session life of 30 posts the refresh 30000 ms later, and the long multiply keeps
    // very large values from overflowing int.
    if (mSessionLife > 0 && !mPaused && !mActivityHidden && mCurrent != null
        && mCurrent.mAdaptor.getAdType() == IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE) {
      mHandler.postDelayed(mRefresh, mSessionLife * 1000L);
    }
  }

  private boolean isThirdParty(String networkName) {
    // A name that starts with the library's own network name counts as first party, and any other
    // name as third party.
    return !networkName.startsWith(RentavikAdaptorFactory.NETWORK_NAME);
  }

  private void clicked(String networkName) {
    mListener.adNetworkWasClicked(networkName);
    Ad ad = mCurrent;
    if (ad != null) {
      // The click tracking url comes from the current ad's answer; a null url sends no tracking
      // request.
      String tracking = ad.mResponse.getData().getClickTrackingUrl();
      if (tracking != null) {
        RequestManager.makeTrackEventRequest(tracking, mViewId + " click");
      }
      ad.mAdaptor.getResponseHandler().handleResponse();
    }
  }

  private final OnClickListener mClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (mCurrent != null) {
        clicked(mCurrent.mAdaptor.getNetworkName());
      }
    }
  };

  /**
   * What the adaptors report; loads and failures may come from other threads, so they are handed
   * to the main thread.
   */
  private final IRentavikAdaptorListener mAdaptorListener = new IRentavikAdaptorListener() {
    @Override
    public void didLoad(final String networkName, boolean isInterstitial) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          // A filled loading slot means a precache has finished: the ad moves to the precached
          // slot and is marked so that show uses it ready. Otherwise the client hears didLoad.
          if (mLoading != null) {
            mPrecached = mLoading;
            mPrecached.mPrecached = true;
            mLoading = null;
            mListener.didPrecacheAd(mZoneId);
          } else {
            mListener.didLoad(mZoneId, isThirdParty(networkName));
          }
        }
      });
    }

    @Override
    public void failedToLoad(String networkName, boolean isInterstitial, final String message) {
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          LOG.logWarning(mViewId, "Ad failed to load: {0}", message);
          // Failures are charged to the loading slot only; a shown ad that fails stays current.
          discard(mLoading);
          mLoading = null;
          mListener.failedToLoad(mZoneId);
        }
      });
    }

    @Override
    public void onExpand(String networkName, boolean willFillScreen) {
      mListener.onExpand(willFillScreen);
    }

    @Override
    public void onCollapse(String networkName) {
      mListener.onCollapse();
    }

    @Override
    public void onHide(String networkName) {
      mListener.onHide();
    }

    @Override
    public void onShow(String networkName) {
      mListener.onShow();
    }

    @Override
    public void adWasClicked(String networkName, boolean isInterstitial) {
      clicked(networkName);
    }
  };

  /** An adaptor with the answer it was made from, and its banner view once precached. */
  private static final class Ad {
    final IRentavikAdaptor mAdaptor;
    final ResponseBean mResponse;
    View mView;
    /**
     * Set when didLoad finishes the precache; show then presents the interstitial without loading
     * it again.
     */
    boolean mPrecached;

    Ad(IRentavikAdaptor adaptor, ResponseBean response) {
      mAdaptor = adaptor;
      mResponse = response;
    }
  }
}
