package com.talvatra.cantoneasy.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvatra.cantoneasy.mobile.helpers.LearnHelper;
import com.talvatra.cantoneasy.mobile.helpers.QuizCardHelper;

/**
 * Runs the daily learning: the next characters by frequency, and new quiz cards when that
 * setting is on.
 */
public class DailyLearningReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		new LearnHelper(context).addDailyLearning();
		new QuizCardHelper(context).addDailyCards();
	}

	/**
	 * Sets the daily alarm, unless it is already set, so that starting the app again does not
	 * push it back.
	 */
	public static void schedule(Context context) {
		Intent intent = new Intent(context, DailyLearningReceiver.class);
		// FLAG_NO_CREATE gives null unless a PendingIntent with this intent and request code 0
		// exists, so both calls must use the same pair.
		if (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null) {
			return;
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device. The first run comes a day after scheduling, then about
		// daily; inexact lets the system shift it.
		alarmManager.setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY,
				PendingIntent.getBroadcast(context, 0, intent, 0));
	}
}
