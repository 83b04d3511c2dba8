package com.rentavik.lib.currency.event;

/**
 * A user's currency balance after and before an update.
 */
public class BalanceUpdateEvent {

  private final int mNewBalance;
  private final int mOldBalance;

  /**
   * The new balance comes first, then the old one.
   */
  public BalanceUpdateEvent(int newBalance, int oldBalance) {
    mNewBalance = newBalance;
    mOldBalance = oldBalance;
  }

  public int getNewBalance() {
    return mNewBalance;
  }

  public int getOldBalance() {
    return mOldBalance;
  }
}
