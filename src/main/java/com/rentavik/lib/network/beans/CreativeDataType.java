package com.rentavik.lib.network.beans;

/**
 * Kinds of creative data, by the code that the ad server's answer gives as the data type.
 */
public enum CreativeDataType {
  /**
   * The code, not the ordinal, is the server's number: ordinals start at 0, codes at 1.
   */
  CreativeDataType_script(1),
  CreativeDataType_redirect(2),
  OfferWall(3);

  private final int mCode;

  CreativeDataType(int code) {
    mCode = code;
  }

  public int getCode() {
    return mCode;
  }
}
