package com.rentavik.lib.component;

/**
 * Acts on a click once its tracking request has been sent: opens the ad's landing page.
 */
public interface ITrackClickResponseHandler {
  /**
   * Takes no arguments; the handler already holds the answer it acts on.
   */
  void handleResponse();
}
