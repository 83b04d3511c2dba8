package com.rentavik.lib.component.networkcomponent.rentavik.ormma;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.rentavik.lib.component.networkcomponent.IActivityLifeCycleAware;
import com.rentavik.lib.util.LoggerExt;

/**
 * Shows an ORMMA creative: the page gets an "ormma" object whose expand, close, hide and show
 * reach this view through its Javascript bridge, and from it the listener.
 */
public class OrmmaView extends WebView implements IActivityLifeCycleAware {

  private static final String TAG = "OrmmaView";
  private static final LoggerExt LOG = LoggerExt.getInstance();

  /**
   * The script reaches the bridge under this name, so it must match the name used in ORMMA_SCRIPT.
   */
  static final String BRIDGE_NAME = "ormmaview";

  /**
   * Sits in the head, so window.ormma exists before the creative's body runs.
   */
  private static final String ORMMA_SCRIPT = "<script>window.ormma = {"
      + "expand: function() { ormmaview.expand(); }, close: function() { ormmaview.close(); },"
      + "hide: function() { ormmaview.hide(); }, show: function() { ormmaview.show(); }};</script>";

  private OrmmaViewListener mListener = new DefaultOrmmaListener();
  private ViewGroup.LayoutParams mCollapsedParams;
  private boolean mExpanded;

  public OrmmaView(Context context) {
    super(context);
    addJavascriptInterface(new Bridge(), BRIDGE_NAME);
  }

  public void loadOrmmaScript(String script) {
    // A null base url loads the page as about:blank. Zero margin puts the creative at the view's
    // edges.
    loadDataWithBaseURL(null, "<html><head>" + ORMMA_SCRIPT + "</head><body style=\"margin:0\">" + script + "</body></html>",
        "text/html", "utf-8", null);
  }

  public void setListener(OrmmaViewListener listener) {
    mListener = listener;
  }

  void expand() {
    // A second expand while already expanded is ignored, and the listener can refuse the first.
    if (!mExpanded && mListener.onExpand()) {
      mExpanded = true;
      // Kept so close can restore it. A view without layout params keeps its size and is only
      // marked expanded.
      mCollapsedParams = getLayoutParams();
      if (mCollapsedParams != null) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      }
    }
  }

  /** Closes the expanded state, or hides the ad when it is not expanded. */
  void close() {
    if (mExpanded) {
      // The listener can refuse the collapse, which leaves the view expanded.
      if (mListener.onExpandClose()) {
        mExpanded = false;
        if (mCollapsedParams != null) {
          setLayoutParams(mCollapsedParams);
        }
      }
    } else {
      // close while collapsed hides the view and tells the listener through onHide.
      hide();
    }
  }

  void hide() {
    // GONE also frees the view's space in the layout.
    setVisibility(View.GONE);
    mListener.onHide();
  }

  void show() {
    setVisibility(View.VISIBLE);
    mListener.onShow();
  }

  @Override
  public void onPause(Activity activity) {
    // Calls WebView's own onPause and onResume, not these overloads again.
    onPause();
  }

  @Override
  public void onResume(Activity activity) {
    onResume();
  }

  @Override
  public void onDestroy(Activity activity) {
    // After destroy the WebView must not be used again.
    destroy();
  }

  /** Back closes the expanded state. */
  @Override
  public boolean onKey(Activity activity, int keyCode, KeyEvent event) {
    // Only Back while expanded is used; every other key goes back to the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK && mExpanded) {
      close();
      return true;
    }
    return false;
  }

  /**
   * Called by the page's "ormma" object on the bridge thread; each call is handed to the UI
   * thread.
   */
  final class Bridge {
    @JavascriptInterface
    public void expand() {
      LOG.logDebug(TAG, "ormma.expand()");
      // Bridge methods run off the UI thread, and views may be changed only on it, so each call is
      // posted.
      post(new Runnable() { public void run() { OrmmaView.this.expand(); } });
    }

    @JavascriptInterface
    public void close() {
      LOG.logDebug(TAG, "ormma.close()");
      post(new Runnable() { public void run() { OrmmaView.this.close(); } });
    }

    @JavascriptInterface
    public void hide() {
      post(new Runnable() { public void run() { OrmmaView.this.hide(); } });
    }

    @JavascriptInterface
    public void show() {
      post(new Runnable() { public void run() { OrmmaView.this.show(); } });
    }
  }

  /**
   * Told of the creative's ORMMA calls. onExpand and onExpandClose answer whether the view goes on
   * to expand or collapse itself.
   */
  public interface OrmmaViewListener {
    boolean onExpand();

    boolean onExpandClose();

    void onHide();

    void onShow();
  }
}
