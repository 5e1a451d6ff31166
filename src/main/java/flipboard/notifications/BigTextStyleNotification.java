/*
 * Shows one message: its title as content title, its full text as the collapsed line and again
 * expanded in the big-text style, and its send time only when one is given.
 */
package flipboard.notifications;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * One message shown with its whole text.
 */
public class BigTextStyleNotification extends FLNotification {

    final String title;
    final String text;
    final String image;
    final long dateSent;

    public BigTextStyleNotification(int id, String title, String text, String actionURL, String image, long dateSent, Bundle extras) {
        super(id, actionURL, extras);
        this.title = title;
        this.text = text;
        this.image = image;
        this.dateSent = dateSent;
    }

    @Override
    void build(Context context, NotificationCompat.Builder builder) {
        builder.setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        // Zero or less means no send time; dateSent is in seconds and millis turns it into
        // milliseconds.
        if (dateSent > 0) {
            builder.setWhen(millis(dateSent)).setShowWhen(true);
        }
    }
}
