/*
 * Builds a push payload for the current user's uid with an action URL on the test server and
 * broadcasts it as the c2dm RECEIVE intent with the JSON in its "message" extra. The main looper
 * is idled so the receiver's work finishes, then the first posted notification must carry the
 * message text.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import flipboard.ServerTest;
import flipboard.service.FlipboardManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A push message for the current user, as the push host broadcasts it, is shown. */
public class PushMessageReceiverTest extends ServerTest {

    @Test
    public void aPushForTheCurrentUserShowsItsNotification() {
        Context context = RuntimeEnvironment.getApplication();
        // The uid must match the logged-in user, or the message would not be shown.
        String message = "{\"uid\":\"" + FlipboardManager.instance.getUser().uid + "\",\"title\":\"Harbor News\",\"text\":\"The ferry runs again\","
                + "\"actionURL\":\"" + server.baseUrl() + "web/r1\",\"usage_event_type\":\"story\",\"group\":{\"type\":\"newStory\"}}";
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
        // Runs the queued broadcast delivery and any main-thread work before the notifications are
        // read.
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws if nothing was posted, so a missing notification fails here.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The ferry runs again", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
