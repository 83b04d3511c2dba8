/*
 * An immutable pair of a publisher id and a user id, fit for use as a map key, since equality and
 * hash both come from the two ids.
 */
package com.rentavik.lib.currency;

/**
 * Names an account: a publisher's user. Two infos with the same ids are equal.
 */
public final class AccountInfo {

  private final String mPubId;
  private final String mUserId;

  public AccountInfo(String pubId, String userId) {
    mPubId = pubId;
    mUserId = userId;
  }

  public String getPubId() {
    return mPubId;
  }

  public String getUserId() {
    return mUserId;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof AccountInfo)) {
      return false;
    }
    AccountInfo info = (AccountInfo) other;
    // Objects.equals lets either id be null, so two infos with null user ids and equal publisher
    // ids are equal.
    return java.util.Objects.equals(mPubId, info.mPubId) && java.util.Objects.equals(mUserId, info.mUserId);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(mPubId, mUserId);
  }
}
