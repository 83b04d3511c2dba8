package com.rentavik.lib.currency;

/**
 * Keeps the balance of the user's account as last saved, for the life of the process.
 */
public final class UserAccountStorage {

  private static final UserAccountStorage INSTANCE = new UserAccountStorage();

  private volatile int mSavedBalance;

  private UserAccountStorage() {
  }

  public static UserAccountStorage getInstance() {
    return INSTANCE;
  }

  public void saveAccount(UserAccount account) {
    // Copies the balance at the time of the call; later changes to the account are not seen here.
    mSavedBalance = account.getActualBalance();
  }
}
