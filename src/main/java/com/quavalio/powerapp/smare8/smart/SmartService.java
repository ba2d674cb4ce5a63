/*
 * Reacts to a custom restart broadcast by checking whether the device is interactive, and launches
 * SmartActivity only while the screen is off.
 */
package com.quavalio.powerapp.smare8.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

public class SmartService extends BroadcastReceiver {

	private boolean isScreenActive;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("ACTION.RESTART.Smart")) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    	// From API 21, isInteractive is used; older versions fall back to isScreenOn.
	    	if(Build.VERSION.SDK_INT >= 21) isScreenActive=pm.isInteractive();
			else isScreenActive = pm.isScreenOn();
			if(!isScreenActive) {
				Intent i = new Intent(context, SmartActivity.class);
				// A new task is required because the start comes from a receiver context.
				i.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP |
		        		Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
				context.startActivity(i);
			}
		}
	}

}
