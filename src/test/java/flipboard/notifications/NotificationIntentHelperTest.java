/*
 * Drives NotificationIntentHelper.showNotification with "followedYou" messages built in code and
 * reads the posted notifications from Robolectric's shadow NotificationManager. Messages of one
 * group type merge into a single notification with id 1 whose summary names all the actors, and
 * clearNotifications removes that notification together with its stored history. Messages from a
 * muted actor, or for a uid other than the current user's, are not shown unless ignoreUid
 * overrides the uid check. setUp clears id 1 first, so each test starts with an empty group.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import flipboard.model.NotificationMessage;
import flipboard.service.FlipboardManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationIntentHelperTest {
    private Context context;
    private NotificationManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // the stored history outlives a test; start each with none
        NotificationIntentHelper.clearNotifications(context, 1);
    }

    /**
     * The uid must equal the current user's for the message to be shown, and muted marks the actor
     * as muted.
     */
    private static NotificationMessage follow(String uid, String actor, boolean muted) {
        NotificationMessage message = new NotificationMessage();
        message.uid = uid;
        message.text = actor + " followed you";
        message.actionURL = "flipboard://profile/" + actor;
        message.group = new NotificationMessage.Group();
        message.group.type = "followedYou";
        message.group.actor = new NotificationMessage.Actor();
        message.group.actor.name = actor;
        message.group.actor.muted = muted;
        return message;
    }

    /**
     * The notifications posted right now, across all ids.
     */
    private List<Notification> shown() {
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void messagesOfOneTypeGroupAndClearByType() {
        String uid = FlipboardManager.instance.getUser().uid;
        NotificationIntentHelper.showNotification(context, follow(uid, "ada", false));
        NotificationIntentHelper.showNotification(context, follow(uid, "grace", false));

        // both messages are one notification under the type's id, summarizing the two actors
        assertEquals(1, shown().size());
        // Id 1 is where the followedYou group is posted.
        Notification notification = shadowOf(manager).getNotification(1);
        // The two actors are joined with "and" in arrival order.
        assertEquals("ada and grace followed you", notification.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertTrue(notification.deleteIntent != null);

        NotificationIntentHelper.clearNotifications(context, 1);
        assertEquals(0, shown().size());
        // the history went with it: the next message starts a new group of one
        NotificationIntentHelper.showNotification(context, follow(uid, "alan", false));
        // With the history gone, the summary names only the new actor.
        assertEquals("alan followed you", shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test
    public void mutedActorsAndOtherUsersAreDropped() {
        String uid = FlipboardManager.instance.getUser().uid;
        NotificationIntentHelper.showNotification(context, follow(uid, "ada", true));
        NotificationIntentHelper.showNotification(context, follow(uid + "-other", "grace", false));
        // Neither the muted actor's message nor the message for another uid was posted.
        assertEquals(0, shown().size());

        // ignoreUid ("true" in any case) shows a message meant for another uid
        NotificationMessage forced = follow(uid + "-other", "alan", false);
        forced.ignoreUid = "TRUE";
        NotificationIntentHelper.showNotification(context, forced);
        // Only the forced message appears; the two dropped ones stay dropped.
        assertEquals(1, shown().size());
    }
}
