/*
 * Registers one receiver for the mount, unmount, removal, bad removal and sharing broadcasts on
 * file uris. On each such broadcast it tells every listener whether the SD card can be written to
 * now. Listeners may be added before or after watching starts, and this class has no way to remove
 * them.
 */
package com.rentavik.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rentavik.lib.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the SD card and tells its listeners whether it can be written to after each change.
 */
public final class SdCardWatchingService {

  /**
   * Copy-on-write lets the receiver loop over the listeners while another thread adds one, without
   * a ConcurrentModificationException.
   */
  private static final List<IWatcherNotificator> LISTENERS = new CopyOnWriteArrayList<IWatcherNotificator>();

  private static BroadcastReceiver sReceiver;

  private SdCardWatchingService() {
  }

  /** Starts watching once; later calls do nothing. */
  public static synchronized void startWatching(Context context) {
    if (sReceiver == null) {
      sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          boolean isUsable = Utils.canWriteToSDCard();
          for (IWatcherNotificator listener : LISTENERS) {
            listener.notifySdCardStateChanged(isUsable);
          }
        }
      };
      IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
      filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
      filter.addAction(Intent.ACTION_MEDIA_REMOVED);
      filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
      filter.addAction(Intent.ACTION_MEDIA_SHARED);
      filter.addDataScheme("file");
      // Registering on the application context keeps the receiver alive past the caller, such as
      // an activity that is later destroyed.
      context.getApplicationContext().registerReceiver(sReceiver, filter);
    }
  }

  public static void addNotificationListener(IWatcherNotificator listener) {
    LISTENERS.add(listener);
  }

  public interface IWatcherNotificator {
    void notifySdCardStateChanged(boolean isUsable);
  }
}
