/*
 * Listens for battery-changed broadcasts from construction until finnish() unregisters the
 * receiver, and on each broadcast reports power state and charge ratio to native code.
 * MainActivity.instance must be set before construction.
 */
package com.ea.blast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryAndroidDelegate {

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive (Context context, Intent intent) {
			
			final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			// EXTRA_PLUGGED is 0 on battery, and any nonzero plug type counts as connected. Both
			// power callbacks run on every broadcast, not only when the state changes.
			if(plugged == 0)
				NativeOnPowerDisconnected();
			else
				NativeOnPowerConnected();

			final int level  = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			final int scale  = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			// The ratio is level divided by scale; for example, level 45 with scale 100 gives
			// 0.45.
			final float batteryRatio = (float) level / scale; 
			NativeOnBatteryLevelChanged(batteryRatio);
		}
	};
	
	BatteryAndroidDelegate () {
		IntentFilter batteryIntentFilter = new IntentFilter (Intent.ACTION_BATTERY_CHANGED);
		MainActivity.instance.registerReceiver(mBroadcastReceiver, batteryIntentFilter);
	}
	
	protected void finnish () {
		MainActivity.instance.unregisterReceiver(mBroadcastReceiver);
	}
	
// NATIVE METHODS DECLARATION

	public native void NativeOnPowerConnected();
	public native void NativeOnPowerDisconnected();
	public native void NativeOnBatteryLevelChanged(float pBatteryRatio);
}
