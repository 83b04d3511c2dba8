/*
 * Forwards alerts, both console-message forms and progress changes to a wrapped WebChromeClient
 * and returns its answers, so a subclass can override one callback and keep the wrapped behaviour;
 * other callbacks keep WebChromeClient's defaults.
 */
package com.rentavik.lib.component.networkcomponent.rentavik.wrapper;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes each callback on to the wrapped client, so a subclass can add to it.
 */
public class ChromeClientWrapper extends WebChromeClient {

  private final WebChromeClient mClient;

  public ChromeClientWrapper(WebChromeClient client) {
    mClient = client;
  }

  @Override
  public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
    return mClient.onJsAlert(view, url, message, result);
  }

  @Override
  public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
    return mClient.onConsoleMessage(consoleMessage);
  }

  @Override
  public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    // The older three-argument console form is forwarded too, for WebViews that still call it.
    mClient.onConsoleMessage(message, lineNumber, sourceID);
  }

  @Override
  public void onProgressChanged(WebView view, int newProgress) {
    mClient.onProgressChanged(view, newProgress);
  }
}
