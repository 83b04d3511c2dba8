/*
 * Decides what counts as a tap on a wrapped ad: a touch that goes up within the touch slop of
 * where it went down is reported to the listener, and every event is then dispatched to the ad
 * view as usual.
 */
package com.rentavik.lib.component.networkcomponent;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.util.LoggerExt;

/**
 * Wraps an ad view and reports a tap on it to the adaptor listener; the touches still reach the
 * ad.
 */
public class ClickAwareWrapper extends FrameLayout {

  private static final LoggerExt LOG = LoggerExt.getInstance();

  private final IRentavikAdaptorListener mListener;
  private final String mViewId;
  private final String mNetworkName;
  /**
   * Touch slop in pixels for this display; a finger that moves farther than this between down and
   * up makes a drag, not a tap.
   */
  private final int mTouchSlop;
  private float mDownX, mDownY;

  public ClickAwareWrapper(Context context, IRentavikAdaptorListener listener, String viewId, String networkName) {
    super(context);
    mListener = listener;
    mViewId = viewId;
    mNetworkName = networkName;
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      mDownX = event.getX();
      mDownY = event.getY();
    } else if (event.getAction() == MotionEvent.ACTION_UP
        && Math.abs(event.getX() - mDownX) <= mTouchSlop && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
      LOG.logDebug(mViewId, "Ad of {0} tapped.", mNetworkName);
      // Taps are always reported as banner clicks, since isInterstitial is false; with a slop of
      // 8, down at (10,10) and up at (14,12) fires, up at (30,10) does not.
      mListener.adWasClicked(mNetworkName, false);
    }
    return super.dispatchTouchEvent(event);
  }
}
