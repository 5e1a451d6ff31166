package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs when the user dismisses a notification: its stored history goes, so the next message of
 * that type starts a new group.
 */
public class ClearNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationIntentHelper.clearNotifications(context, intent.getIntExtra("extra_clear_id", -1));
    }
}
