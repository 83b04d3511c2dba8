/*
 * Shows a web creative either as an inline banner WebView or as a fullscreen activity.
 * checkParameters reads the response data and decides three things: whether the creative is
 * fullscreen (interstitial flag, offer flag or OfferWall data type), what inline script to use,
 * and what url to use, which is wrapped in a shared UrlProvider. For a banner, getNewAd builds the
 * WebView, wraps it for click detection and returns it, then loads content 100 ms later through
 * mHandler. A fullscreen ad is launched through ActivtyLauncher with the extras from getIntent.
 * WebClient reports the load result and records the first link followed after a page finishes into
 * the UrlProvider, which the click response handler then reads.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.component.activitylauncher.ActivtyLauncher;
import com.rentavik.lib.component.networkcomponent.ClickAwareWrapper;
import com.rentavik.lib.component.networkcomponent.rentavik.ormma.DefaultOrmmaListener;
import com.rentavik.lib.network.beans.CreativeDataType;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.util.Map;

/**
 * Script Adaptor handles creatives provided as script or url.
 * <p>
 * This ad adaptor uses WebView to display creative.
 *
 */
final class RentavikScriptAdaptor extends AbstractRentavikAdaptor {

  /**
   * String used to identify this kind of adaptor
   */
  static final String NETWORK_NAME = "rentavikScript";

  /**
   * Values carried in Message.arg1 that tell mHandler which delayed action to run.
   */
  static final int ACTION_HANDLE_AD = 0,
      ACTION_HANDLE_INTERSTITIAL = 1,
      ACTION_HANDLE_INTERSTITIAL_PRECACHE = 2;

  static final LoggerExt LOG = LoggerExt.getInstance();

  /**
   * Created only by createComponent, so it stays null for fullscreen creatives, and destroy sets
   * it back to null.
   */
  WebViewFactory mViewHolder;

  /**
   * Inline markup loaded when there is no url; getIntent sets it to null once it is handed to the
   * fullscreen activity.
   */
  String mScriptContent;

  /**
   * Same response data as mScriptContent, but used as the POST body when a url is present and the
   * type is not redirect.
   */
  String mDataToPost;

  /**
   * The same instance is shared with WebClient and every click response handler, so a url captured
   * on click is seen by all of them.
   */
  UrlProvider mUrlProvider;

  boolean mIsOrmma, mIsFullscreen;

  /**
   * Falls back to 1800 when the response gives none, and reaches the activity as the
   * interstitialShowtime extra.
   */
  private Integer mInterstitialShowtime;

  /**
   * Performs the ad actions with a short delay.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // A message can still arrive after destroy has cleared mViewHolder, so it returns before
      // touching any view.
      if(isDestroyed()) {
        return;
      }
      // The data type decides between GET and POST when a url is present: a redirect type is
      // loaded with GET, any other type is POSTed with mDataToPost.
      CreativeDataType currentType = Utils.getDataTypeByCode(getResponseData().getDataType());
      switch(msg.arg1) {
      case ACTION_HANDLE_AD:
        String url = mUrlProvider.getUrl();
        if(url == null) {
          mViewHolder.loadContent(mScriptContent);
        } else {
          if(currentType == CreativeDataType.CreativeDataType_redirect) {
            getRequest(url);
          } else {
            postRequest(url, mDataToPost);
          }
        }
        break;
      case ACTION_HANDLE_INTERSTITIAL:
        launchActivity();
        break;
      // Reports the precache result asynchronously: a fullscreen creative counts as loaded, while
      // a banner creative fails with an empty message.
      case ACTION_HANDLE_INTERSTITIAL_PRECACHE:
        if(mIsFullscreen) {
          getAdaptorListener().didLoad(NETWORK_NAME, true);
        } else {
          getAdaptorListener().failedToLoad(NETWORK_NAME, true, "");
        }
        break;
      }
    }

    // A null content gives a null POST body.
    private void postRequest(String url, String content) {
      byte[] bytes = null;
      if(content != null) {
        bytes = Utils.getParamsBytes(content);
      }
      // WebView.postUrl is only available from API 5, so older devices send the content as a query
      // string on a GET instead.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
        mViewHolder.getActiveView().postUrl(url, bytes);
      } else {
        mViewHolder.getActiveView().loadUrl(url + "?" + content);
      }
    }

    private void getRequest(String url) {
      mViewHolder.getActiveView().loadUrl(url);
    }
  };

  /**
   * Created on first launch and reused for later launches.
   */
  private ActivtyLauncher mActivityLauncher;

  /**
   * Points at the adaptor whose fullscreen is being launched: beforeLaunch sets it and
   * onActivityNotFound clears it.
   */
  static RentavikScriptAdaptor sScriptAdaptor;

  /**
   * Creates the instance of this class.
   * @param context used to provide android resources for view
   * @param viewId String used to separate different view in logs
   */
  RentavikScriptAdaptor(Context context, String viewId) {
    super(context, viewId);
    mTag = "RentavikScriptAdaptor" + viewId;
  }

  /**
   * Checks handled parameters.
   * <p>Additionally this method does all preparations to ensure that this object could work
   * correctly.
   */
  @Override
  protected void checkParameters(Map<String, ?> config) throws IllegalArgumentException {
    // Runs first, because every step below reads getResponseData().
    super.checkParameters(config);
    ResponseBean.ResponseData responseData = getResponseData();

    Integer adType = responseData.getAdType().getExtendedProperty();
    // A null extended property counts as not ORMMA.
    mIsOrmma = adType != null ? adType.equals(0x400) : false;

    // Runs before configureByDataType, which can only switch fullscreen on, never off.
    setFullscreen(responseData);

    mUrlProvider = new UrlProvider(responseData.getUrl());
    mScriptContent = responseData.getData();
    mDataToPost = responseData.getData();
    // Script content is required only without a url; with a url the data may be null and is simply
    // posted as a null body.
    if(mUrlProvider.getUrl() == null) {
      Utils.checkNotNull(mScriptContent, "Script content is null");
    }

    configureByDataType();
    mInterstitialShowtime = responseData.getInterstitialShowtime();
    if(mInterstitialShowtime == null) {
      mInterstitialShowtime = 1800;
    }
  }

  /**
   * The interstitial flag takes precedence, and the offer flag of the full response is consulted
   * only when it is not 1. Example: interstitial null and offer 1 gives true; interstitial 0 and
   * offer 0 gives false.
   */
  private void setFullscreen(ResponseBean.ResponseData responseData) {
    Integer isInterstial = responseData.getIsInterstital();
    mIsFullscreen = isInterstial != null && isInterstial == 1;
    if(!mIsFullscreen) {
      isInterstial = getFullResponse().getOffer();
      mIsFullscreen = isInterstial != null && isInterstial == 1;
    }
  }

  /**
   * Each call builds a new handler, but all of them share mUrlProvider, so they return the url
   * captured by the last click.
   */
  @Override
  public ITrackClickResponseHandler getResponseHandler() {
    return new RentavikScriptTrackClickResponseHandler(getContext(),
        mResponseData, mUrlProvider, getFullResponse());
  }

  /**
   * An OfferWall creative is always shown fullscreen, whatever setFullscreen decided.
   */
  private void configureByDataType() {
    CreativeDataType currentType = Utils.getDataTypeByCode(getResponseData().getDataType());
    if(currentType == CreativeDataType.OfferWall) {
      mIsFullscreen = true;
    }
  }

  @Override
  public void resume() {
    // Only an inline script banner is reloaded: for a url creative the response data is the POST
    // body. A fullscreen has no view here, and getIntent clears mScriptContent at its launch.
    if(mViewHolder != null && mScriptContent != null && getResponseData().getUrl() == null) {
      mViewHolder.loadContent(mScriptContent);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.rentavik.lib.component.IRentavikAdaptor#getNewAd()
   */
  @Override
  public View getNewAd() {
    // Returns null for fullscreen. For a banner the view must exist before the message runs,
    // because the handler loads into mViewHolder. The 100 ms delay lets the wrapped view be
    // returned before loading starts.
    ViewGroup wrappedView = null;
    Message message = mHandler.obtainMessage();
    if(mIsFullscreen) {
      message.arg1 = ACTION_HANDLE_INTERSTITIAL;
      mHandler.sendMessageDelayed(message, 100);
    } else {
      createComponent();
      message.arg1 = ACTION_HANDLE_AD;
      mHandler.sendMessageDelayed(message, 100);
      wrappedView = wrapView(mViewHolder.getActiveView());
    }
    return wrappedView;
  }

  /**
   * The wrapper lets the adaptor listener see taps on the WebView.
   */
  private ViewGroup wrapView(View view) {
    ViewGroup clickAwareWrapper = new ClickAwareWrapper(getContext(), getAdaptorListener(), getViewId(), NETWORK_NAME);
    clickAwareWrapper.addView(view);
    return clickAwareWrapper;
  }

  void launchActivity() {
    if(mActivityLauncher == null) {
      mActivityLauncher = new ActivtyLauncher(this, getContext()).setNetworkName(NETWORK_NAME).setTag(mTag);
    }
    mActivityLauncher.launchActivity();
  }

  /*
   * (non-Javadoc)
   * @see com.rentavik.lib.component.IRentavikAdaptor#precacheAd()
   */
  @Override
  public View precacheAd() {
    // Same path as getNewAd, so precaching a fullscreen creative launches its activity.
    return getNewAd();
  }

  /**
   * The result comes back through the adaptor listener after 100 ms, not as a return value.
   */
  @Override
  public void precacheInterstitialAd() {
    Message message = mHandler.obtainMessage();
    message.arg1 = ACTION_HANDLE_INTERSTITIAL_PRECACHE;
    mHandler.sendMessageDelayed(message, 100);
  }

  /*
   * (non-Javadoc)
   * @see com.rentavik.lib.component.IRentavikAdaptor#showPrecachedInterstitialAd()
   */
  @Override
  public void showPrecachedInterstitialAd() {
    launchActivity();
  }

  /*
   * (non-Javadoc)
   * @see com.rentavik.lib.component.IRentavikAdaptor#destroy()
   */
  @Override
  public void destroy() {
    // mHandler is null afterwards, so getNewAd and precacheInterstitialAd must not be called once
    // the adaptor is destroyed.
    super.destroy();
    if(mViewHolder != null) {
      WebView webView = mViewHolder.getActiveView();
      if(webView != null) {
        webView.destroy();
      }
      mViewHolder = null;
    }
    mHandler = null;
    mActivityLauncher = null;
  }

  @Override
  public IRentavikAdaptor.RentavikAdType getAdType() {
    return mIsFullscreen ? IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE : IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE;
  }

  @Override
  public String getNetworkName() {
    return NETWORK_NAME;
  }

  @Override
  public boolean supports(String action) {
    // Accepts every action.
    return true;
  }

  /**
   * Builds the views with the resolved layout parameters and attaches a WebClient over the shared
   * UrlProvider. It then forwards ORMMA expand, collapse, hide and show events to the adaptor
   * listener; the expand handlers still return the default listener's result.
   */
  private void createComponent() {
    mViewHolder = new WebViewFactory(getContext(), getResponseData(), getFullResponse());
    mViewHolder.createViews(getLayoutParamsResolver().resolveParameters());
    mViewHolder.getActiveView().setWebViewClient(new WebClient(mUrlProvider));
    mViewHolder.setOrmmaListener(new DefaultOrmmaListener() {
      @Override
      public boolean onExpand() {
        getAdaptorListener().onExpand(NETWORK_NAME, true);
        return super.onExpand();
      }
      @Override
      public boolean onExpandClose() {
        getAdaptorListener().onCollapse(NETWORK_NAME);
        return super.onExpandClose();
      };
      @Override
      public void onHide() {
        getAdaptorListener().onHide(NETWORK_NAME);
      }
      @Override
      public void onShow() {
        getAdaptorListener().onShow(NETWORK_NAME);
      }
    });
  }

   @Override
   public Intent getIntent() {
     // The extras are read from the current fields first, and mScriptContent is cleared only
     // afterwards, so the content is passed once and resume will not reload it.
     Intent intent = new Intent(getContext().getApplicationContext(), RentavikFullscreenActivity.class);
     intent.putExtra(RentavikFullscreenActivity.IMPLEMENTATION_ID_KEY, ScriptFullscreen.IMPLEMENTATION_ID);
     intent.putExtra("content", mScriptContent);
     intent.putExtra("url", mUrlProvider.getUrl());
     intent.putExtra("dataToPost", mDataToPost);
     intent.putExtra("interstitialShowtime", mInterstitialShowtime);
     intent.putExtra("responseData", mResponseData);
     intent.putExtra("fullResponseData", getFullResponse());
     mScriptContent = null;
     return intent;
   }

  @Override
  public boolean isAllowedToLaunch() {
    // Refuses while a script fullscreen is already marked as showing.
    return !ScriptFullscreen.sIsShowing;
  }

  /**
   * Undoes beforeLaunch when the activity cannot be started.
   */
  @Override
  public void onActivityNotFound(String activityName) {
    ScriptFullscreen.sIsShowing = false;
    sScriptAdaptor = null;
  }

  @Override
  public void beforeLaunch() {
    // Marks the fullscreen as showing before launch, so isAllowedToLaunch blocks a second one.
    sScriptAdaptor = this;
    ScriptFullscreen.sIsShowing = true;
  }


  /**
   * Mutable wrapper for url that is used inside web client. When a click is identified
   * the real url is set to the wrapper.
   *
   */
  static class UrlProvider {

    private String mUrl;

    /**
     * Creates the instance of the wrapper
     *
     * @param url to wrap
     */
    UrlProvider(String url) {
      mUrl = url;
    }

    /**
     * Returns wrapped value
     * @return url to get content from
     */
    String getUrl() {
      return mUrl;
    }

    /**
     * Replace wrapped value with given
     * @param url to wrap in this object
     */
    void setUrl(String url) {
      mUrl = url;
    }
  }

  /**
   * Reports load results to the adaptor listener and blocks every navigation inside the WebView.
   */
  private class WebClient extends WebViewClient {

    private final UrlProvider mUrlProvider;

    /**
     * False until a page finishes; it then lets exactly one navigation url be recorded.
     */
    private boolean mShouldHandleClick;

    /** The page being loaded has failed: its finish is no load. */
    private boolean mFailed;

    WebClient(UrlProvider provider) {
      mUrlProvider = provider;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
      super.onLoadResource(view, url);
      LOG.logDebug(mTag, "onLoadResource: {0}", url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // Each new page starts out as not failed.
      mFailed = false;
      LOG.logDebug(mTag, "onPageStarted: {0}", url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Every navigation is cancelled by returning true. Example: after a page finishes, a tap on
      // link A stores A and resets the flag, and a later tap on link B is ignored until another
      // page finishes.
      if(mShouldHandleClick) {
        mShouldHandleClick = false;
        mUrlProvider.setUrl(url);
      }
      return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Click capture is enabled only once the page has loaded. A page that failed still finishes,
      // and is not reported as loaded.
      mShouldHandleClick = true;
      if(!mFailed) {
        getAdaptorListener().didLoad(NETWORK_NAME, false);
      }
    }

    /**
     * Sets mFailed so the onPageFinished that follows does not also report didLoad.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode,
        String description, String failingUrl) {
      String message = "Failed to load " + failingUrl + " because of " + description;
      LOG.logError(mTag, message);
      mFailed = true;
      getAdaptorListener().failedToLoad(NETWORK_NAME, false, message);
    }

  }
}
