package com.rentavik.lib.component.networkcomponent;

import com.rentavik.lib.util.LoggerExt;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reports the outcome of one request to a wrapped listener: only the first success or failure
 * reaches it, later ones are logged and dropped.
 */
public abstract class AbstractLifecycleAdaptor<T> {

  private static final LoggerExt LOG = LoggerExt.getInstance();

  private final String mLogTag;
  /**
   * Shared by success and fail, so whichever comes first wins, even across threads.
   */
  private final AtomicBoolean mReported = new AtomicBoolean();

  protected AbstractLifecycleAdaptor(String logTag) {
    mLogTag = logTag;
  }

  public void success(T params, Object... extraParams) {
    if (mReported.compareAndSet(false, true)) {
      invokeSuccessImpl(params, extraParams);
    } else {
      LOG.logDebug(mLogTag, "Outcome reported already, success dropped.");
    }
  }

  public void fail(T params, Object... extraParams) {
    if (mReported.compareAndSet(false, true)) {
      invokeFailImpl(params, extraParams);
    } else {
      LOG.logDebug(mLogTag, "Outcome reported already, failure dropped.");
    }
  }

  /**
   * Called at most once for each instance, on the thread that reported first. The same holds for
   * invokeFailImpl.
   */
  protected abstract void invokeSuccessImpl(T params, Object... extraParams);

  protected abstract void invokeFailImpl(T params, Object... extraParams);
}
