package flipboard.notifications;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * One message with a large image. The image is given by URL and is not fetched, so the message
 * shows with its text (the URL stays in the notification's extras).
 */
public class BigPictureStyleNotification extends BigTextStyleNotification {

    public BigPictureStyleNotification(int id, String title, String text, String actionURL, String largeImage, long dateSent, Bundle extras) {
        super(id, title, text, actionURL, largeImage, dateSent, extras);
    }

    @Override
    void build(Context context, NotificationCompat.Builder builder) {
        super.build(context, builder);
        builder.getExtras().putString("large_image", image);
    }
}
