/*
 * Wraps another notification: it takes the wrapped one's id, action URL and extras, lets it fill
 * the builder, then adds a timeout.
 */
package flipboard.notifications;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 * A notification that the system removes at expireAt (seconds since the epoch).
 */
public class ExpireNotification extends FLNotification {

    private final FLNotification wrapped;
    private final long expireAt;

    public ExpireNotification(FLNotification wrapped, long expireAt) {
        super(wrapped.id, wrapped.actionURL, wrapped.extras);
        this.wrapped = wrapped;
        this.expireAt = expireAt;
    }

    @Override
    void build(Context context, NotificationCompat.Builder builder) {
        wrapped.build(context, builder);
        // Remaining milliseconds until expireAt, floored at 1, so an expireAt already passed still
        // sets a positive timeout.
        builder.setTimeoutAfter(Math.max(1, millis(expireAt) - System.currentTimeMillis()));
    }
}
