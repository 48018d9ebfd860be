/*
 * Runs a database backup or restore off the main thread, chosen by the single Boolean passed to
 * execute: true restores through DBHelper.restoreDatabase and false exports through
 * DBHelper.exportDatabase. While it runs, an ongoing notification is posted unless the
 * backup-notification preference is off. onPostExecute cancels that notification and shows a toast
 * for the outcome. After a successful restore it relaunches the word list in a new task and ends
 * the process.
 */
package com.talvatra.cantoneasy.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.talvatra.cantoneasy.mobile.activities.WordListActivity;
import com.talvatra.cantoneasy.mobile.db.DBHelper;

import java.lang.ref.WeakReference;

public class BackupRestorer extends AsyncTask<Boolean, Void, Boolean> {

	private static final int     NOTIFICATION_ID           = 1;
	private static final String  LOG_TAG                   = "BackupRestorer";
	private static final String  PREF_SHOW_NOTIFICATION    = "notifications_backup";

	private final WeakReference<Context> mContext;

	/**
	 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible to the later main-thread read.
	 */
	private boolean restore;

	public BackupRestorer(Context ctx) {
		// The application context outlives the activity that starts the task, so the result still
		// finds it after that activity is gone.
		mContext = new WeakReference<>(ctx.getApplicationContext());
	}

	@Override
	protected Boolean doInBackground(Boolean... restore) {
		Context context = mContext.get();
		// Only the first argument is read, so execute must be given at least one value.
		this.restore = restore[0];
		showBackupNotification(this.restore);
		return this.restore ? DBHelper.restoreDatabase(context) : DBHelper.exportDatabase(context);
	}

	protected void onPostExecute(Boolean result) {
		Context context = mContext.get();
		// The cancel happens on every outcome, including when the preference meant no notification
		// was posted.
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(NOTIFICATION_ID);
		}

		if (restore) {
			if (result) {
				Toast.makeText(context, "Database Restored", Toast.LENGTH_SHORT).show();
				// Only a successful restore relaunches; a failed restore or any backup leaves the
				// app running.
				triggerRebirth(context, WordListActivity.class);
			} else {
				Toast.makeText(context, "Error restoring database", Toast.LENGTH_SHORT).show();
			}
		} else {
			if (result) {
				Toast.makeText(context, "Database backed up", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Error backing up database", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Kills current activity and re-launches the app
	 */
	private static void triggerRebirth(Context context, Class cls) {
	    Intent intent = new Intent(context, cls);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    context.startActivity(intent);
	    // Ending the process right after the start request means the relaunched activity runs in a
	    // new process, not alongside the activities that were open before the restore.
	    Runtime.getRuntime().exit(0);
	}

	public void showBackupNotification(boolean restore) {
		final Context context = mContext.get();
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference defaults to shown; when it is off, any earlier notification with this id
		// is removed instead.
		if (prefs.getBoolean(PREF_SHOW_NOTIFICATION, true)) {
            Intent intent = new Intent(context, WordListActivity.class);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle("Cantoneasy Backup")
					.setContentText(restore ? "Restoring Database" : "Backing up Database")
					.setPriority(Notification.PRIORITY_DEFAULT)
					.setOngoing(true)
					.setContentIntent(pIntent);
			manager.notify(NOTIFICATION_ID, builder.build());
		} else {
			manager.cancel(NOTIFICATION_ID);
		}
	}

}
