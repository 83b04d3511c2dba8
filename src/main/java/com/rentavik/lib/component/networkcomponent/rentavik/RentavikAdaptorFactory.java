package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.networkcomponent.IAdaptorFactory;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.util.Map;

/**
 * Creates the adaptors of the library's own network: the video adaptor for an answer with a video
 * url, the script adaptor otherwise.
 */
public class RentavikAdaptorFactory implements IAdaptorFactory {

  /** The network name that ad server answers give for this factory. */
  public static final String NETWORK_NAME = "rentavik";

  /** Keys of the configuration that initialize reads. */
  public static final String CONTEXT = "context", VIEW_ID = "viewId";

  /** Keys of the configuration that createAdaptor reads. */
  public static final String FULL_RESPONSE = AbstractRentavikAdaptor.FULL_RESPONSE,
      LISTENER = AbstractRentavikAdaptor.LISTENER;

  private static final LoggerExt LOG = LoggerExt.getInstance();

  private Context mContext;
  private String mViewId;

  @Override
  public void initialize(Map<String, ?> config) throws IllegalArgumentException {
    mContext = (Context) config.get(CONTEXT);
    mViewId = (String) config.get(VIEW_ID);
    // Only the context is required. A null view id is kept and becomes the adaptors' log tag.
    Utils.checkNotNull(mContext, "Context is null");
  }

  @Override
  public IRentavikAdaptor createAdaptor(Map<String, ?> config) {
    ResponseBean response = (ResponseBean) config.get(FULL_RESPONSE);
    // The type is chosen before any check runs. A missing answer or missing data still produces a
    // script adaptor, which checkParameters then rejects.
    AbstractRentavikAdaptor adaptor = response != null && response.getData() != null && response.getData().getVideoUrl() != null
        ? new RentavikVideoAdaptor(mContext, mViewId) : new RentavikScriptAdaptor(mContext, mViewId);
    try {
      adaptor.checkParameters(config);
      return adaptor;
    } catch (IllegalArgumentException e) {
      LOG.logError(mViewId, "Cannot create adaptor: {0}", e.getMessage());
      adaptor.destroy();
      return null;
    }
  }

  @Override
  public void destroy() {
    // Adaptors already made keep their own context.
    mContext = null;
  }
}
