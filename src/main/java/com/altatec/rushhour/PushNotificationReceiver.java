/*
 * Turns each incoming push broadcast into stored preferences and a notification that opens
 * RushHourActivity. It checks the enable flag first, then copies every non-null extra as a string,
 * sets the unprocessed flag and commits. Only after that does it build the notification, on a
 * channel on Android O and later. Every push uses the same notification id and the same
 * PendingIntent request code, so a new push replaces the earlier one instead of adding another.
 */
package com.altatec.rushhour;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

/**
 * Takes a push as the push service delivers it: an intent whose extras carry the push keys that
 * RushHourActivity's push getters read. While push notifications are enabled, the keys are stored
 * in the app's preferences, the push is marked unprocessed and a notification that opens the game
 * is posted. While they are disabled nothing is stored.
 */
public class PushNotificationReceiver extends BroadcastReceiver
{
    private static final String CHANNEL_ID = "push";
    /**
     * One fixed id, so a second push overwrites the notification still showing from the first.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The same preferences file as RushHourActivity.getSharedPrefs, named after the package
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        Bundle extras = intent.getExtras();

        // The flag counts as enabled when it has never been written. A push with no extras is
        // dropped, even when pushes are enabled.
        if (!prefs.getBoolean(RushHourActivity.PUSH_IO_ENABLED, true) || extras == null)
        {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        for (String key : extras.keySet())
        {
            // Each value is stored with toString, whatever its type. A key that comes with a null
            // value is skipped, so any value stored for it by an earlier push stays.
            Object value = extras.get(key);
            if (value != null)
            {
                editor.putString(key, value.toString());
            }
        }
        // This flag is set only after the keys, and commit writes to disk before it returns. The
        // stored push is therefore complete before the notification can open the game.
        editor.putBoolean(RushHourActivity.PUSH_IO_HAS_UNPROCESSED_PUSH_KEY, true);
        editor.commit();

        Intent openGame = new Intent(context, RushHourActivity.class);
        // NEW_TASK is required because the receiver's context is not an activity. CLEAR_TOP reuses
        // a RushHourActivity already in the task and removes anything above it.
        openGame.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every push reuses one PendingIntent
        // instead of creating a new one each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openGame, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Channels are required from Android O onward. Creating the channel again on every
            // push keeps the existing channel with this id.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            // Before Android O, notifications have no channel.
            builder = new Notification.Builder(context);
        }

        // getString gives null when "alert" is missing or is not a String, and the notification
        // then has no body text. AutoCancel removes the notification once it is tapped.
        Notification notification = builder
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(extras.getString("alert"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
