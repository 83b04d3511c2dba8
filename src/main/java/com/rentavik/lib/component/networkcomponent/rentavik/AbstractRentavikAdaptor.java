package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.view.ViewGroup;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.util.Map;

/**
 * Base of the adaptors of the library's own network: holds the ad server's answer, the listener
 * and the context that RentavikAdaptorFactory hands over.
 */
abstract class AbstractRentavikAdaptor implements IRentavikAdaptor, IActivityLauncherSource {

  static final LoggerExt LOG = LoggerExt.getInstance();

  /** Keys of the configuration that checkParameters reads. */
  static final String FULL_RESPONSE = "fullResponse", LISTENER = "listener";

  /** Banner size, in density-independent pixels. */
  private static final int BANNER_WIDTH = 320, BANNER_HEIGHT = 50;

  private final Context mContext;
  private final String mViewId;
  private ResponseBean mFullResponse;
  private IRentavikAdaptorListener mAdaptorListener;
  /**
   * volatile, so a destroy on one thread is seen by checks on another.
   */
  private volatile boolean mDestroyed;

  /**
   * Set by checkParameters and null until then.
   */
  protected ResponseBean.ResponseData mResponseData;

  protected String mTag;

  /**
   * The tag starts out as the view id.
   */
  AbstractRentavikAdaptor(Context context, String viewId) {
    mContext = context;
    mViewId = viewId;
    mTag = viewId;
  }

  /**
   * Reads the answer and the listener; throws IllegalArgumentException when one is missing.
   */
  protected void checkParameters(Map<String, ?> config) throws IllegalArgumentException {
    // The order matters. The data is read only once the answer is known to be non-null, and a
    // failed check leaves the later fields unset.
    mFullResponse = (ResponseBean) config.get(FULL_RESPONSE);
    Utils.checkNotNull(mFullResponse, "Response is null");
    mResponseData = mFullResponse.getData();
    Utils.checkNotNull(mResponseData, "Response data is null");
    mAdaptorListener = (IRentavikAdaptorListener) config.get(LISTENER);
    Utils.checkNotNull(mAdaptorListener, "Adaptor listener is null");
  }

  ResponseBean.ResponseData getResponseData() {
    return mResponseData;
  }

  ResponseBean getFullResponse() {
    return mFullResponse;
  }

  Context getContext() {
    return mContext;
  }

  IRentavikAdaptorListener getAdaptorListener() {
    return mAdaptorListener;
  }

  String getViewId() {
    return mViewId;
  }

  LayoutParamsResolver getLayoutParamsResolver() {
    return new LayoutParamsResolver();
  }

  boolean isDestroyed() {
    return mDestroyed;
  }

  @Override
  public void destroy() {
    // Only sets the flag; nothing is released here.
    mDestroyed = true;
  }

  @Override
  public void resume() {
  }

  @Override
  public ITrackClickResponseHandler getResponseHandler() {
    // A new handler is built on each call from the answer that checkParameters stored.
    return new RentavikTrackClickResponseHandler(mContext, mResponseData, mFullResponse);
  }

  /**
   * Lays a banner out at the banner size on this screen.
   */
  final class LayoutParamsResolver {
    ViewGroup.LayoutParams resolveParameters() {
      float scale = Utils.getScale(mContext);
      // With a scale of 1.5 the banner is 480 by 75 pixels; the cast drops any fraction.
      return new ViewGroup.LayoutParams((int) (BANNER_WIDTH * scale), (int) (BANNER_HEIGHT * scale));
    }
  }
}
