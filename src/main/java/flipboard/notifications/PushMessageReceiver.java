package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import flipboard.json.JsonSerializationWrapper;
import flipboard.model.NotificationMessage;

/**
 * Receives push messages: the push host's broadcast carries the message as JSON in its "message"
 * extra, and it is shown (or dropped) by NotificationIntentHelper.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationMessage message = JsonSerializationWrapper.fromJson(intent.getStringExtra("message"), NotificationMessage.class);
        if (message != null) {
            NotificationIntentHelper.showNotification(context, message);
        }
    }
}
