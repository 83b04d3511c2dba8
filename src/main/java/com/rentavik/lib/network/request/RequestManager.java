package com.rentavik.lib.network.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import org.apache.http.util.EntityUtils;

/**
 * Network state and the tracking requests of the library.
 */
public final class RequestManager {

  private static final String TAG = "RequestManager";
  private static final LoggerExt LOG = LoggerExt.getInstance();

  private static volatile Context sContext;

  private RequestManager() {
  }

  /** Gives the application context that the network state is read from. */
  public static void init(Context context) {
    // The application context, so this static field holds no activity.
    sContext = context.getApplicationContext();
  }

  /**
   * init must run first: sContext is null until then.
   */
  public static boolean isOnline() {
    ConnectivityManager manager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    // No active network gives null, which counts as offline.
    return info != null && info.isConnected();
  }

  /**
   * Sends a GET to the tracking url in the background; its answer is read and dropped.
   */
  public static void makeTrackEventRequest(String url, final String requestId) {
    new SingleHostRequest<Void>(url, requestId) {
      @Override
      protected String makeRequest() {
        try {
          // Consuming the entity closes its stream, so the connection can be reused.
          EntityUtils.consume(Utils.makeGetRequest(getUri()).getEntity());
          LOG.logInfo(TAG, "{0}: tracked {1}", requestId, getUri());
        } catch (Exception e) {
          LOG.logError(TAG, "{0}: tracking {1} failed: {2}", requestId, getUri(), e);
        }
        // Nothing to give back; the return value is dropped.
        return null;
      }
    }.execute();
  }
}
