package flipboard.notifications;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import flipboard.app.R;

/**
 * The first-launch reminder: asks the user to come back and build their news home. Posted as
 * type 4 under the tag "reminder_notification", which clearNotifications(context, 4) and
 * clearNotificationTag remove. A tap opens the launcher activity, told where it was launched from.
 */
public class BuildFlipboardNotification extends FLNotification {

    public static final int TYPE = 4;

    public static final String TAG = "reminder_notification";

    public BuildFlipboardNotification() {
        super(TYPE, null, new Bundle());
        tag = TAG;
        extras.putString("launch_from", TAG);
    }

    @Override
    void build(Context context, NotificationCompat.Builder builder) {
        builder.setContentTitle(context.getString(R.string.first_launch_reminder_title))
                .setContentText(context.getString(R.string.first_launch_reminder_text));
    }
}
