/*
 * Holds one balance in a volatile field, so a value set on one thread is seen by reads on others.
 */
package com.rentavik.lib.currency;

/**
 * A user's currency account.
 */
public class UserAccount {

  private volatile int mTotalCurrencyAmount;

  public int getActualBalance() {
    return mTotalCurrencyAmount;
  }

  public void setTotalCurrencyAmount(int amount) {
    mTotalCurrencyAmount = amount;
  }
}
