package com.rentavik.lib.network;

/**
 * Timeouts of the library's network requests.
 */
public final class TimeoutManager {

  /**
   * In milliseconds: 15 * 1000 = 15000, fifteen seconds.
   */
  private static final int CONNECT_TIMEOUT = 15 * 1000;

  private TimeoutManager() {
  }

  public static int getConnectTimeout() {
    return CONNECT_TIMEOUT;
  }
}
