/*
 * Handles the broadcast behind local notifications. For NotificationService's alert action, it
 * reads the NotificationData carried by the intent. It then builds a notification that opens the
 * game's launcher activity when tapped and posts it under the data's notify_id. Whatever the
 * action, it then starts NotificationService again with the alert start reason, so the service
 * runs after every broadcast this receiver gets.
 */
package com.galvalio.mowang;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galvalio.mowang.datastruct.NotificationData;

public class NotificationReceiver extends BroadcastReceiver
{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(NotificationService.NOTIFICATION_ALERT_ACTION))
            {
                NotificationData notification = NotificationService.getNotificationIntentData(intent);

                Notification.Builder builder = getNotification(context, notification);
                if (builder != null) {
                    NotificationManager nm =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Posting under an id already in use replaces the earlier notification with
                    // that id rather than adding a second one.
                    nm.notify(notification.notify_id, builder.build());
                }
            }
            //重启下一次通知
            Intent notificationSer = new Intent(context, NotificationService.class);
            notificationSer.putExtra(NotificationService.SERVICE_START_INTENT_EXTRA, NotificationService.SERVICE_START_BY_ALERT);
            context.startService(notificationSer);
        }

    private Notification.Builder  getNotification(Context context, NotificationData value) {
            Notification.Builder builder=null;
            // Any exception while building, such as a null data object, returns null, and nothing
            // is posted.
            try {
                builder = new Notification.Builder(context);
                builder.setContentTitle(value.title)
                        .setContentText(value.text)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setOngoing(false)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setSmallIcon(value.smallIcon);

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // The target activity is NotificationService.ACTIVITY_NAME in this package.
                // NEW_TASK is needed when starting from a receiver's context, and
                // RESET_TASK_IF_NEEDED makes a tap resume the existing game task the way a
                // launcher tap would.
                intent.setComponent(new ComponentName(context.getPackageName(), NotificationService.ACTIVITY_NAME));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Request code 1 with no flags means every notification reuses one PendingIntent,
                // which works because the intent carries no per-notification extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, 0);
                if (pendingIntent!=null) {
                    builder.setContentIntent(pendingIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return builder;
        }
}
