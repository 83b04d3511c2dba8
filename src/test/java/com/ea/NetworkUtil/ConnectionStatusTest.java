/*
 * Checks that ConnectionStatusAndroid maps the active network to WIFI, MOBILE or NONE. It also
 * checks that the monitor tells the engine about a network-type change only when the type differs
 * from the last one reported and the monitor is not paused.
 */
package com.ea.NetworkUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ea.blast.GameRun;
import com.ea.game.pogogames_row.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusTest
{
    /**
     * Builds a connected, available NetworkInfo of the given type with subtype 0.
     */
    private static NetworkInfo network(int type)
    {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void activeDataNetworkTypeForWifiMobileAndNone()
    {
        GameActivity activity = GameRun.launch().get();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        ConnectionStatusAndroid.Startup(activity);
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertEquals(ConnectionStatusDataNetworkTypes.DATA_NETWORK_TYPE_WIFI, ConnectionStatusAndroid.getActiveDataNetworkType());
        // The high-priority mobile type is also reported as MOBILE.
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE_HIPRI));
        assertEquals(ConnectionStatusDataNetworkTypes.DATA_NETWORK_TYPE_MOBILE, ConnectionStatusAndroid.getActiveDataNetworkType());
        // With no active network, the answer is NONE.
        connectivity.setActiveNetworkInfo(null);
        assertEquals(ConnectionStatusDataNetworkTypes.DATA_NETWORK_TYPE_NONE, ConnectionStatusAndroid.getActiveDataNetworkType());
        ConnectionStatusAndroid.Shutdown();
    }

    @Test
    public void theMonitorTellsTheEngineOnlyWhenTheTypeChanges()
    {
        GameActivity activity = GameRun.launch().get();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        GameRun run = new GameRun();
        ConnectionStatusAndroid.Startup(activity);
        ConnectionStatusMonitorAndroid.Startup(activity);
        ConnectionStatusMonitorAndroid monitor = new ConnectionStatusMonitorAndroid();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivity.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        // The first broadcast with Wi-Fi active is a change, so the engine gets type 1.
        activity.sendBroadcast(change);
        // Broadcasts are delivered on the main looper, so it has to be idled before the receiver
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        // A second broadcast with the same type prints nothing.
        activity.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        monitor.pauseMonitor();
        connectivity.setActiveNetworkInfo(null);
        // While the monitor is paused, the switch to no network is not reported.
        activity.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        monitor.resumeMonitor();
        // After resuming, the next broadcast reports 0 (none), because it differs from the last
        // type reported, Wi-Fi.
        activity.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        monitor.destroy();
        ConnectionStatusMonitorAndroid.Shutdown();
        // ConnectionStatusAndroid has no shutdown line here because this test never calls its
        // Shutdown.
        assertEquals(Arrays.asList("ConnectionStatusAndroid.StartupNativeImpl()", "ConnectionStatusMonitorAndroid.StartupNativeImpl()",
                "ConnectionStatusMonitorAndroid.onActiveDataNetworkTypeChanged(1)",
                "ConnectionStatusMonitorAndroid.onActiveDataNetworkTypeChanged(0)",
                "ConnectionStatusMonitorAndroid.ShutdownNativeImpl()"), run.lines());
    }
}
