/*
 * Supplies the content view of a fullscreen activity that shows a script resource in a WebView
 * built by WebViewFactory. onCreate takes the adaptor handed over through
 * RentavikScriptAdaptor.sScriptAdaptor and reads the HTML, URL, post data and response beans from
 * the launching intent. It then either loads the HTML or posts to the URL. configure gives each
 * WebView a client that reports the first load or a failure to the adaptor's listener, and exposes
 * this object to page script for closing or opening links. A timer finishes the activity after the
 * show time in seconds; pause cancels it, resume restarts it, and lifecycle and key events go to
 * the factory's active lifecycle.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.component.networkcomponent.rentavik.ormma.DefaultOrmmaListener;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

/**
 * This class provides way to display Script resources in fullscreen mode
 */
final class ScriptFullscreen implements RentavikFullscreenActivity.IFullscreenView, IJsBridge, 
        WebViewFactory.IWebViewConfigurator {
  static final LoggerExt LOG = LoggerExt.getInstance();

  private static final String TAG = "ScriptFullscreen";

  /**
   * Page script reaches closeActivity and openExternalURL through a global object of this name.
   */
  private static final String SCRIPT_INTERFACE_NAME = "ScriptActivity";

  /* package */Activity mActivity;
  /* package */FrameLayout mLayout;

  /**
   * Timer for the automatic close; mCloseRunnable is also what closeActivity runs, so both paths
   * end the same way.
   */
  private Handler mHandler;
  private Runnable mCloseRunnable;

  RentavikScriptAdaptor mAdaptor;
  private String mHtmlContent;
  private String mPageUrl;

  private ChromeClient mChromeClient;

  private ResponseBean.ResponseData mResponseData;

  private ResponseBean mFullResponseData;

  /**
   * Show time in seconds, taken from the intent or 1800 by default.
   */
  private int mShowtime;

  WebClient mClient;

  private String mDataToPost;

  static final Integer IMPLEMENTATION_ID = 1;

  WebViewFactory mViewFactory;
    
  /* package */static boolean sIsShowing;

  @Override
  public View onCreate(Bundle savedInstanceState, Activity curerntActivity) {
    mActivity = curerntActivity;
    // The adaptor is handed over through a static field and cleared when taken, so a later launch
    // cannot pick up the same one; without it the web client has no listener and reports nothing.
    if (RentavikScriptAdaptor.sScriptAdaptor != null) {
      mAdaptor = RentavikScriptAdaptor.sScriptAdaptor;
      RentavikScriptAdaptor.sScriptAdaptor = null;
    }
  
    mClient = new WebClient(mAdaptor != null ? mAdaptor.getAdaptorListener() : null);
 
    Intent currentIntent = mActivity.getIntent();
    mHtmlContent = currentIntent.getStringExtra("content");
    mPageUrl = currentIntent.getStringExtra("url");
    mDataToPost = currentIntent.getStringExtra("dataToPost");
    mResponseData = (ResponseBean.ResponseData) currentIntent.getExtras().get("responseData");
     mFullResponseData = (ResponseBean) currentIntent.getExtras().get("fullResponseData");
    // Building the layout needs the intent data read above, and the timer starts only after the
    // view exists.
    createLayout();
    mShowtime = currentIntent.getIntExtra("interstitialShowtime", 1800);
    autoClose(mShowtime);
    return mLayout;
  }
  
  /**
   * Pass key event to lifecycle
   */
  @Override
  public boolean onKey(final Activity activity, final int keyCode, final KeyEvent event) {
      return mViewFactory.getActiveLifecycle().onKey(mActivity, keyCode, event);
  }
    
  /**
   * Load HTML content into webview
   */
  private void createLayout() {
    // The factory must exist before anything is loaded into its active view; a null URL means the
    // inline HTML is shown instead of a request.
    createComponent();
    if (mPageUrl == null) {
      mViewFactory.loadContent(mHtmlContent);      
    } else {
     postRequest(mPageUrl, mDataToPost);
    }
    mLayout = new FrameLayout(mActivity);
    mLayout.addView(mViewFactory.getActiveView());
  }

  private void postRequest(String url, String params) {
    byte[] paramsBytes = null;
    if (params != null) {
        paramsBytes = Utils.getParamsBytes(params);
    }
    // WebView.postUrl arrived with ECLAIR; older platforms get a GET with the raw parameters
    // appended as a query string.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
        mViewFactory.getActiveView().postUrl(url, paramsBytes);
    } else {
        mViewFactory.getActiveView().loadUrl(url + "?" + params);
    }

    
  }
  
  private WebView createComponent() {
    
    mViewFactory = new WebViewFactory(mActivity, mResponseData, mFullResponseData);
    mViewFactory.setConfigurator(this);
    mViewFactory.createViews(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER));
    // A close from the ORMMA container finishes the whole activity.
    mViewFactory.setOrmmaListener(new DefaultOrmmaListener() {
        @Override
        public boolean onExpandClose() {
            LOG.logDebug(TAG, "Close from ORMMA container.");
            mActivity.finish();
            return true;
        }
    });
    return mViewFactory.getActiveView();
  }
  
  @Override
  public void configure(WebView webView) {
      webView.setWebViewClient(mClient);
      // Exposes closeActivity and openExternalURL to the page's script.
      webView.addJavascriptInterface(this, SCRIPT_INTERFACE_NAME);
      webView.getSettings().setPluginsEnabled(true);
      // The logging chrome client is installed only from ECLAIR_MR1 on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
          mChromeClient = new ChromeClient();
          webView.setWebChromeClient(mChromeClient);
      }
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public void onDestroy(final Activity curerntActivity) {
      mViewFactory.getActiveLifecycle().onDestroy(curerntActivity);
      // Timer fields are dropped once the view is destroyed, and the showing flag is reset.
      mHandler = null;
      mCloseRunnable = null;
      sIsShowing = false;
  }

  @Override
  public void onPause(final Activity curerntActivity) {        
      // The pending close is cancelled so paused time does not count: with showtime 1800, a pause
      // at 600 s followed by a resume closes 1800 s after the resume, not 1200 s.
      mHandler.removeCallbacks(mCloseRunnable);
      mViewFactory.getActiveLifecycle().onPause(curerntActivity);

  }

  @Override
  public void onResume(final Activity curerntActivity) {
      mViewFactory.getActiveLifecycle().onResume(curerntActivity);
      autoClose(mShowtime);
  }
  
  private void autoClose(Integer showtime) {
    // A resume replaces the timer of the create, so that onPause can cancel the one that runs.
    if (mHandler != null) {
      mHandler.removeCallbacks(mCloseRunnable);
    }
    mHandler = new Handler();
    mCloseRunnable = new Runnable() {
      @Override
      public void run() {
        mActivity.finish();
      }
    };
    // Seconds to milliseconds: 1800 becomes 1,800,000 ms.
    mHandler.postDelayed(mCloseRunnable, showtime * 1000);
  }

  @Override
  @JavascriptInterface
  public void closeActivity() {
    LOG.logInfo(TAG, "Closing activity from javascript...");
    // Methods called from page script run off the UI thread, so finish is posted through
    // runOnUiThread, using the same close runnable as the timer.
    mActivity.runOnUiThread(mCloseRunnable);
  }

  @Override
  public boolean onTouchEvent(Activity currentActivity, MotionEvent event) {
    // Returning false leaves touch events unconsumed.
    return false;
  }

  @Override
  @JavascriptInterface
  public void openExternalURL(String url) {
    LOG.logInfo(TAG, "Url to open in new window {0}", url == null ? "null" : url);
    // A null URL is only logged; otherwise whichever app handles ACTION_VIEW for it opens it.
    if (url != null) {
      mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
  }
  
  private final class WebClient extends WebViewClient {

    /**
     * Makes didLoad fire once per client, not on every later page finish.
     */
    private boolean mTrackedShow;
    private IRentavikAdaptorListener mAdaptorListener;

    WebClient(IRentavikAdaptorListener adaptorListener) {
      mAdaptorListener = adaptorListener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      if (!mTrackedShow && mAdaptorListener != null) {
        mAdaptorListener.didLoad(RentavikScriptAdaptor.NETWORK_NAME, true);
        mTrackedShow = true;
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Errors are acted on only when there is a listener; without one, the activity stays open on
      // the failed page.
      if (mAdaptorListener != null) {
        String cause = "Failed to load " + failingUrl + " because of " + description;
        // The failed page still finishes: it is not to be reported as loaded then.
        mTrackedShow = true;
        // The activity is finished before the failure is reported.
        mActivity.finish();
        mAdaptorListener.failedToLoad(RentavikScriptAdaptor.NETWORK_NAME, true, cause);
      }
    }
  }

  /**
   * Provide useful Console messages
   */
  private class ChromeClient extends WebChromeClient {

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      LOG.logDebug(TAG, "Page load progress: {0}%", newProgress);
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
      LOG.logDebug(TAG, "Web console: {0}, line: {1}", message, lineNumber);
    }
  }

  @Override
  public ViewGroup.LayoutParams getAttachParameters() {
      // Full-size, centered parameters for attaching this view's layout.
      return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT,
          Gravity.CENTER);
  }
}
