package com.rentavik.lib.network.request;

import com.rentavik.lib.util.LoggerExt;

/**
 * A request to one uri that runs on a background thread of its own; subclasses do the work in
 * makeRequest.
 */
public abstract class SingleHostRequest<T> {

  private static final LoggerExt LOG = LoggerExt.getInstance();

  private final String mUri;
  private final String mTag;
  private volatile boolean mAborted;
  /**
   * Set only when a subclass calls setWorkerThread; until then abort interrupts nothing.
   */
  private volatile Thread mWorkerThread;

  public SingleHostRequest(String uri, String tag) {
    mUri = uri;
    mTag = tag;
  }

  protected abstract String makeRequest();

  public String getUri() {
    return mUri;
  }

  public boolean isAborted() {
    return mAborted;
  }

  /**
   * Stops the request: a request not yet started never runs, and a running one is interrupted.
   */
  public void abort() {
    mAborted = true;
    Thread worker = mWorkerThread;
    if (worker != null) {
      worker.interrupt();
    }
  }

  protected void setWorkerThread(Thread thread) {
    mWorkerThread = thread;
  }

  public void execute() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // The return value is dropped; a subclass hands its result on by itself.
          makeRequest();
        } catch (RuntimeException e) {
          LOG.logThrowable(mTag, e);
        }
      }
    }, mTag + " " + mUri);
    thread.start();
  }
}
