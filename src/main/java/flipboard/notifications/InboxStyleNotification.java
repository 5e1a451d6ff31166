/*
 * Combines several messages of one type into one notification: the app name as title, the summary
 * as collapsed text and as the inbox summary, each line listed in the expanded view, and the line
 * count as the number.
 */
package flipboard.notifications;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import flipboard.app.R;

/**
 * Several messages of one type in one notification: the summary as its text, one line each.
 */
public class InboxStyleNotification extends FLNotification {

    private final String largeImage;
    private final String summary;
    private final String[] lines;

    public InboxStyleNotification(int id, String actionURL, String largeImage, String summary, String[] lines, Bundle extras) {
        super(id, actionURL, extras);
        this.largeImage = largeImage;
        this.summary = summary;
        this.lines = lines;
    }

    /**
     * For callers without an image; largeImage stays null.
     */
    public InboxStyleNotification(int id, String actionURL, String summary, String[] lines, Bundle extras) {
        this(id, actionURL, null, summary, lines, extras);
    }

    @Override
    void build(Context context, NotificationCompat.Builder builder) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setSummaryText(summary);
        // lines must not be null; an empty array adds no lines and sets the number to 0.
        for (String line : lines) {
            style.addLine(line);
        }
        builder.setContentTitle(context.getString(R.string.app_name))
                .setContentText(summary)
                .setNumber(lines.length)
                .setStyle(style);
    }
}
