/*
 * On each alarm broadcast, starts WhereLebService with an int "start" extra holding the ordinal of
 * ALL_DATA_ENFORCE, which the service reads to pick its command.
 */
package com.alridor.android.whereleb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the repeating alarm that Splash arms and starts WhereLebService with ALL_DATA_ENFORCE,
 * which downloads all data afresh.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, WhereLebService.class);
		Bundle b = new Bundle();
		// The command travels as an ordinal under "start", the same key and form GCMIntentService
		// uses for NOTIFICATIONSTART.
		b.putInt("start", WhereLebService.ServiceStartCmd.ALL_DATA_ENFORCE.ordinal());
		serviceIntent.putExtras(b);
		context.startService(serviceIntent);
	}
}
