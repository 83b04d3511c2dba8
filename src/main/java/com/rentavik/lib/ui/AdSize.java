package com.rentavik.lib.ui;

/**
 * A size of an ad view, in pixels.
 */
public final class AdSize {

  /**
   * Kept as given: RentavikView passes 0 by 0 as the old size on the first layout.
   */
  private final int mWidth;
  private final int mHeight;

  public AdSize(int width, int height) {
    mWidth = width;
    mHeight = height;
  }

  public int getWidth() {
    return mWidth;
  }

  public int getHeight() {
    return mHeight;
  }
}
