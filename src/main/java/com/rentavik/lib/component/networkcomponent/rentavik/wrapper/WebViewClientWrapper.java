/*
 * Forwards five WebViewClient callbacks (page start and finish, resource loads, url overriding and
 * errors) to the client given at construction, and returns that client's answer where one is
 * expected. A subclass overrides a callback and calls super to keep the wrapped client's
 * behaviour.
 */
package com.rentavik.lib.component.networkcomponent.rentavik.wrapper;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes each callback on to the wrapped client, so a subclass can add to it.
 */
public class WebViewClientWrapper extends WebViewClient {

  /**
   * Receives every forwarded call; the constructor takes it as given, with no check.
   */
  private final WebViewClient mClient;

  public WebViewClientWrapper(WebViewClient client) {
    mClient = client;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    mClient.onPageStarted(view, url, favicon);
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    mClient.onPageFinished(view, url);
  }

  @Override
  public void onLoadResource(WebView view, String url) {
    mClient.onLoadResource(view, url);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // The wrapped client's answer decides whether the WebView loads the url itself.
    return mClient.shouldOverrideUrlLoading(view, url);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    mClient.onReceivedError(view, errorCode, description, failingUrl);
  }
}
