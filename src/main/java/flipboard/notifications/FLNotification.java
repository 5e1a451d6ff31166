package flipboard.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import flipboard.app.R;

/**
 * Base of the app's notifications: builds a system notification and posts it under its id. A tap
 * opens the app at the notification's action URL (with its extras); the delete intent runs when
 * the user dismisses it. Grouped notifications use their type as id, so clearing a type removes
 * the notification of that type.
 */
public abstract class FLNotification {

    static final String CHANNEL_ID = "flipboard";

    /** Ids of single (ungrouped) notifications; types are small numbers, so these start above them. */
    public static int nextId = 100;

    public final int id;
    final String actionURL;
    final Bundle extras;
    public PendingIntent contentIntent;
    public PendingIntent deleteIntent;
    /** Posted with the id under this tag when set. */
    String tag;

    FLNotification(int id, String actionURL, Bundle extras) {
        this.id = id;
        this.actionURL = actionURL;
        this.extras = extras;
    }

    /** Fills in what this kind of notification shows. */
    abstract void build(Context context, NotificationCompat.Builder builder);

    public void show(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)
                .setContentIntent(contentIntent != null ? contentIntent : tapIntent(context))
                .setDeleteIntent(deleteIntent);
        build(context, builder);
        manager.notify(tag, id, builder.build());
    }

    private PendingIntent tapIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent().setPackage(context.getPackageName());
        }
        if (actionURL != null) {
            intent.setData(Uri.parse(actionURL));
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Removes the notification posted for this type, tagged or not. */
    public static void clearNotifications(Context context, int type) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (posted.getId() == type) {
                manager.cancel(posted.getTag(), type);
            }
        }
    }

    /** Seconds since the epoch (as the server sends them) in milliseconds. */
    static long millis(long seconds) {
        return seconds * 1000L;
    }
}
