package com.rentavik.lib.component.networkcomponent.rentavik;

import com.rentavik.lib.util.Utils;

/**
 * A time to live that the server sets in days; a missing or invalid value restores the default.
 */
final class DayBasedCacheTimer {

  /**
   * 86,400,000 ms. Because the constant is a long, value * DAY is computed in long and cannot
   * overflow int.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  private final long mDefaultTTL;
  private volatile long mTTL;

  DayBasedCacheTimer(long defaultTTL) {
    mDefaultTTL = defaultTTL;
    mTTL = defaultTTL;
  }

  Long get() {
    return mTTL;
  }

  void setNewTTLValue(String days) {
    int value = days == null ? -1 : Utils.getIntValue(days, -1);
    // A null, negative or unreadable count restores the default. 0 days gives a TTL of 0, and 2
    // days gives 172,800,000.
    mTTL = value < 0 ? mDefaultTTL : value * DAY;
  }
}
