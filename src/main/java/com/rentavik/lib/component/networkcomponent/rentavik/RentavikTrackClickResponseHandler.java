/*
 * handleResponse picks the url, logs it and starts a view intent in a new task; subclasses change
 * only the choice of url, through getOverridenLocationUrl, and the log tag, through mTag.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.rentavik.lib.component.ITrackClickResponseHandler;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;

/**
 * Opens the landing page of a clicked ad: the overriding url when a subclass gives one, else the
 * click url of the answer.
 */
public class RentavikTrackClickResponseHandler implements ITrackClickResponseHandler {

  private static final LoggerExt LOG = LoggerExt.getInstance();

  private final Context mContext;
  private final ResponseBean.ResponseData mResponseData;

  protected String mTag = "RentavikTrackClickResponseHandler";

  public RentavikTrackClickResponseHandler(Context context, ResponseBean.ResponseData responseData,
      ResponseBean fullResponse) {
    mContext = context;
    mResponseData = responseData;
  }

  protected String getOverridenLocationUrl() {
    return null;
  }

  @Override
  public void handleResponse() {
    String location = getOverridenLocationUrl();
    // Without an override the answer's click url is used; when both are null nothing opens.
    if (location == null) {
      location = mResponseData.getClickUrl();
    }
    if (location == null) {
      LOG.logWarning(mTag, "No landing page to open.");
      return;
    }
    LOG.logInfo(mTag, "Opening landing page {0}", location);
    try {
      // FLAG_ACTIVITY_NEW_TASK lets the page open from any context, including an application
      // context; if no app handles the url, the error is logged and nothing else happens.
      mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException e) {
      LOG.logError(mTag, "Nothing can open {0}", location);
    }
  }
}
