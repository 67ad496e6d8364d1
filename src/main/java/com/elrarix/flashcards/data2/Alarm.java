/*
 * Schedules due-card reminders and handles them when they fire, acting as its own
 * BroadcastReceiver. scheduleAlarm packs an ID, a message and a TapFlag of 0 into a broadcast
 * intent aimed at this class and registers it with AlarmManager for an absolute wall-clock time.
 * When that broadcast arrives, onReceive posts a notification whose tap brings AppActivity
 * forward. cancelAlarm removes a pending broadcast and, on Android O and later, the app's
 * notifications.
 */
package com.elrarix.flashcards.data2;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;

import com.elrarix.flashcards.activity.AppActivity;
import com.elrarix.flashcardslite.R;

import app.settings.AppSettings;

public class Alarm extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Log.v("ept", "onReceive");
				
		BaseBundle bundle = intent.getExtras();
		// Broadcasts that carry no extras are ignored.
		if (bundle == null) return;

		// getInt returns 0 for a missing key, so an intent without TapFlag is handled like one
		// carrying 0.
		int alarmID = bundle.getInt("ID");
		int tapFlag = bundle.getInt("TapFlag");

			if (tapFlag == 0) {		
				Intent intent0 = new Intent(context, Alarm.class);
				Intent intent2 = new Intent(context, AppActivity.class);
				// NEW_TASK is required to start an activity from a non-activity context.
				// REORDER_TO_FRONT brings a running AppActivity forward instead of stacking a new
				// one.
				intent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
		
				// Request code 0 with an identical intent gives every notification the same tap
				// action.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_IMMUTABLE);

				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
	      	    // Notifications are posted only on O and later, where a channel must exist before
	      	    // posting.
	      	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

	      	        String message = "Flashcards are due.";
                    String channelID = "FCD Channel";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
                        NotificationChannel notificationChannel = new NotificationChannel(channelID, "Due Flashcards", NotificationManager.IMPORTANCE_DEFAULT);
                        Notification.Builder notificationBuilder = new Notification.Builder(context, channelID)
                                .setContentTitle("Flashcards Deluxe")
                                .setContentText(message)
                                .setSmallIcon(R.drawable.general_fcd_library)
                                .setLargeIcon(bitmap)
                                .setNumber(1)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true);

                        // Recreating a channel that already exists with the same values does
                        // nothing, so this is repeated on every alarm.
                        notificationManager.createNotificationChannel(notificationChannel);
                        // alarmID doubles as the notification ID, so a later alarm with the same
                        // ID replaces the visible notification rather than adding one.
                        notificationManager.notify(alarmID, notificationBuilder.build());
                    }
	       	     }
			}
	}
	
	public void schedule(double alarmTime, String alarmMsg, int alarmID) { scheduleAlarm(alarmTime, alarmMsg, alarmID); }

	/**
	 * alarmTime is in seconds since the epoch and is converted to milliseconds, e.g. 1.5 becomes
	 * 1500. alarmID is the request code: PendingIntents compare by request code and intent but not
	 * extras, so scheduling the same ID again replaces the earlier alarm.
	 */
	public void scheduleAlarm(double alarmTime, String alarmMsg, int alarmID) {
		Context context = AppSettings.getInstance().getApplication();
		AlarmManager aMgr = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
		if (aMgr != null) {
			Intent intent = new Intent(context, Alarm.class);
			intent.putExtra("ID", alarmID);
			intent.putExtra("Message", alarmMsg);
			intent.putExtra("TapFlag", 0);
		
			PendingIntent pSender = PendingIntent.getBroadcast(context, alarmID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
			// The cast truncates any fraction of a millisecond.
			long tick = (long)(alarmTime*1000.0);
			aMgr.set(AlarmManager.RTC, tick, pSender);
			// RTC uses wall-clock time and does not wake the device. From Android M,
			// setAndAllowWhileIdle also lets the alarm fire while the device is in Doze.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			    aMgr.set(AlarmManager.RTC, tick, pSender);
            } else {
			    aMgr.setAndAllowWhileIdle(AlarmManager.RTC, tick, pSender);
            }
		}
	}
	
	public void cancelAlarm() {
		Context context = AppSettings.getInstance().getApplication();
		AlarmManager aMgr = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
		if (aMgr != null) {
			// Matches only a broadcast registered with request code 1 for this class, because
			// extras are not compared; alarms scheduled under other IDs stay registered.
			aMgr.cancel(PendingIntent.getBroadcast(context, 1, new Intent(context, Alarm.class),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager aMgrN = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
			// cancelAll removes every notification this app has posted, not just the alarm's.
			aMgrN.cancelAll();
		}
	}
}
