/*
 * Click response handler whose location url comes from the shared UrlProvider of the script
 * adaptor, so it sees any url captured on click.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;

import com.rentavik.lib.network.beans.ResponseBean;

public class RentavikScriptTrackClickResponseHandler extends RentavikTrackClickResponseHandler {

  private final RentavikScriptAdaptor.UrlProvider mUrlProvider;

  /**
   * Creates the handler which takes the location url from the given provider.
   */
  public RentavikScriptTrackClickResponseHandler(Context context,
      ResponseBean.ResponseData responseData, RentavikScriptAdaptor.UrlProvider urlProvider, ResponseBean fullResponse) {
    super(context, responseData, fullResponse);
    mTag = "RentavikScriptTrackClickRequestHandler";
    mUrlProvider = urlProvider;
  }

  @Override
  protected String getOverridenLocationUrl() {
    // Read at call time, not at construction, so a url set later by WebClient is returned.
    return mUrlProvider.getUrl();
  }
}
