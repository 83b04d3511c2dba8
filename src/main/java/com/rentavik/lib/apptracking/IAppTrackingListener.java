/*
 * Callback that receives the publisher targeting string once it has been built.
 */
package com.rentavik.lib.apptracking;

public interface IAppTrackingListener {
  public void getPubTargetingStringComplete(String targetingString);
}
