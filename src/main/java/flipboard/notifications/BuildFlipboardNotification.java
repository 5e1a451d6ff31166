package flipboard.notifications;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import flipboard.app.R;

/**
 * The first-launch reminder: asks the user to come back and build their news home. Posted as
 * type 4, which clearNotifications(context, 4) removes.
 */
public class BuildFlipboardNotification extends FLNotification {

    public static final int TYPE = 4;

    public BuildFlipboardNotification() {
        super(TYPE, null, null);
    }

    @Override
    void build(Context context, NotificationCompat.Builder builder) {
        builder.setContentTitle(context.getString(R.string.first_launch_reminder_title))
                .setContentText(context.getString(R.string.first_launch_reminder_text));
    }
}
