package com.rentavik.lib.network.request;

/**
 * Told of a request's result on the request's background thread; by default it ignores both.
 */
public class DefaultRequestCallback<T> {

  /**
   * Runs off the main thread: view work must be posted to the main thread.
   */
  public void onSuccessInBackground(T result) {
  }

  public void onFailInBackground(T result) {
  }
}
