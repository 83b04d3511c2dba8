/*
 * Builds Greystripe adaptors: initialize stores the context and view id found under
 * RentavikAdaptorFactory's keys, and createAdaptor, which must come after it, pairs them with the
 * answer and listener of one request.
 */
package com.rentavik.lib.component.networkcomponent.greystripe;

import android.content.Context;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.IRentavikAdaptorListener;
import com.rentavik.lib.component.networkcomponent.IAdaptorFactory;
import com.rentavik.lib.component.networkcomponent.rentavik.RentavikAdaptorFactory;
import com.rentavik.lib.network.beans.ResponseBean;

import java.util.Map;

/**
 * Creates Greystripe adaptors; it takes the same configuration keys as RentavikAdaptorFactory.
 */
public class GreystripeAdaptorFactory implements IAdaptorFactory {

  /** The network name that ad server answers give for this factory. */
  public static final String NETWORK_NAME = GreystripeAdaptor.NETWORK_NAME;

  private Context mContext;
  private String mViewId;

  @Override
  public void initialize(Map<String, ?> config) throws IllegalArgumentException {
    mContext = (Context) config.get(RentavikAdaptorFactory.CONTEXT);
    mViewId = (String) config.get(RentavikAdaptorFactory.VIEW_ID);
  }

  @Override
  public IRentavikAdaptor createAdaptor(Map<String, ?> config) {
    ResponseBean response = (ResponseBean) config.get(RentavikAdaptorFactory.FULL_RESPONSE);
    IRentavikAdaptorListener listener = (IRentavikAdaptorListener) config.get(RentavikAdaptorFactory.LISTENER);
    // A missing answer or listener gives null and no adaptor; the context is not checked, so it is
    // null here if initialize never ran or destroy came first.
    return response == null || listener == null ? null : new GreystripeAdaptor(mContext, listener, response, mViewId);
  }

  @Override
  public void destroy() {
    mContext = null;
  }
}
