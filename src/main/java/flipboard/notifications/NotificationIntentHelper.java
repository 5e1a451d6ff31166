/*
 * Turns incoming push messages into system notifications, grouping messages of the same numeric
 * type into one notification. showNotification logs receipt, drops muted or mis-addressed
 * messages, and maps the message to a type. It then appends the message to the list persisted
 * under that type, builds an inbox, big-picture or big-text notification, attaches a dismiss
 * intent, shows it and writes the list back. The lists live in one lazily created disk persister
 * keyed by type, which clearNotifications and getReceivedNotifications also use, so the next
 * message of a cleared type starts a fresh group.
 */
package flipboard.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import flipboard.abtest.Experiments;
import flipboard.app.FlipboardApplicationHelper;
import flipboard.app.R;
import flipboard.json.FlipboardSerializer;
import flipboard.model.NotificationMessage;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.persist.DiskPersister;
import flipboard.toolbox.persist.Persister;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NotificationIntentHelper {

    /**
     * Removes both the stored history for the type and the notifications already shown for it;
     * clearing only the shown ones would let the next message of that type regroup with the old
     * history.
     */
    public static void clearNotifications(Context context, int type) {
        getPersister().remove(persistKey(type));
        FLNotification.clearNotifications(context, type);
    }

    /** The messages of the type received and kept (oldest first); none once the type is cleared. */
    public static List<NotificationMessage> getReceivedNotifications(int type) {
        // The persister returns null when nothing is stored under the key, and that becomes an
        // empty list for the caller.
        List<NotificationMessage> kept = (List<NotificationMessage>) getPersister().read(persistKey(type), new TypeToken<List<NotificationMessage>>() {
        }.getType());
        return kept != null ? kept : new ArrayList<NotificationMessage>();
    }

    /**
     * Key for a type's message list, e.g. type 2 gives "notification_2"; read, write and remove
     * all use it.
     */
    private static String persistKey(int type) {
        return "notification_" + type;
    }

    /**
     * Created on first call in the app cache directory with a FlipboardSerializer, then reused;
     * showNotification's final write uses the field directly and so relies on its earlier read
     * having created it.
     */
    private static Persister getPersister() {
        if (persister == null) {
            persister = new DiskPersister(FlipboardApplicationHelper.INSTANCE.getAppContext().getCacheDir(), new FlipboardSerializer());
        }
        return persister;
    }
    private static Persister persister;

    /**
     * Displays a notification for the given payload.
     * Stores previously received notifications to group in a single notification.
     */
    public static void showNotification(Context context, NotificationMessage notificationMessage) {
        String actionURL = notificationMessage.actionURL;
        String usage_event_type = notificationMessage.usage_event_type;
        // Every incoming message is logged as received before any filtering, so a dropped one
        // appears in both the received and the dropped event.
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "received")
                .set(UsageEvent.CommonEventData.url, actionURL)
                .set(UsageEvent.CommonEventData.type, usage_event_type)
                .submit();
        // Messages from a muted actor stop here, before any history is read or written.
        if (notificationMessage.group.actor != null && notificationMessage.group.actor.isMuted()) {
            trackDroppedNotification("muted", notificationMessage.actionURL, notificationMessage.usage_event_type);
            return;
        }
        User myUser = FlipboardManager.instance.getUser();
        // A message is shown only with non-empty content text and either ignoreUid equal to "true"
        // in any case, or a uid equal to the current user's; e.g. ignoreUid "TRUE" skips the uid
        // check.
        boolean forceUid = (notificationMessage.ignoreUid != null && notificationMessage.ignoreUid.equalsIgnoreCase("true"));
        if (!TextUtils.isEmpty(notificationMessage.getContentText(context)) && (forceUid || (notificationMessage.uid != null && notificationMessage.uid.equals(myUser.uid)))) {
            if (notificationMessage.flab_experiment_id != null && notificationMessage.flab_cell_id != null) {
                Experiments.recordCell(notificationMessage.flab_experiment_id, notificationMessage.flab_cell_id);
            }

            Bundle extras = new Bundle();
            // These extras go with the notification; the type extra is overwritten below with the
            // group type when a group of two or more is displayed.
            extras.putLong("timeReceived", System.currentTimeMillis());
            if (notificationMessage.actionURL != null) {
                extras.putString(UsageEvent.CommonEventData.url.toString(), notificationMessage.actionURL);
            }
            if (!TextUtils.isEmpty(notificationMessage.usage_event_type)) {
                extras.putString(UsageEvent.CommonEventData.type.toString(), notificationMessage.usage_event_type);
            }
            if (!TextUtils.isEmpty(notificationMessage.serviceMsgId)) {
                extras.putString("service_msg_id", notificationMessage.serviceMsgId);
            }

            // get type of notification
            int notificationType = 0;
            // Known types map sharedWithYou to 2 and followedYou to 1, and any other known group
            // type keeps 0; all unknown types share 5, so they group together.
            if (notificationMessage.isOfKnownType()) {
                switch (notificationMessage.group.type) {
                    case "sharedWithYou":
                        notificationType = 2;
                        break;
                    case "followedYou":
                        notificationType = 1;
                        break;
                }
            } else {
                notificationType = 5;
            }

            // get previous received notifications
            Type listOfNotificationMessages = new TypeToken<List<NotificationMessage>>() {
            }.getType();
            // Earlier messages of this type, oldest first; a missing entry starts an empty list.
            List<NotificationMessage> receivedNotifications = (List<NotificationMessage>) getPersister().read(persistKey(notificationType), listOfNotificationMessages);
            if (receivedNotifications == null) {
                receivedNotifications = new ArrayList<>();
            }

            FLNotification notification = null;
            // Known types always join the group and pass the type number as the notification's
            // first argument, where the ungrouped branch below takes a fresh value from nextId.
            if (notificationMessage.isOfKnownType()) {
                // add current notification
                receivedNotifications.add(notificationMessage);

                // simple notification if only one or multiple notifications
                String largeImage = null;
                // With one message the actor's image is shown large; from two on, a display_group
                // event records the group size.
                if (receivedNotifications.size() == 1) {
                    largeImage = notificationMessage.group.actor.image;
                } else {
                    // track display group
                    extras.putString(UsageEvent.CommonEventData.type.toString(), notificationMessage.group.type);
                    trackDisplayGroup(receivedNotifications.size(), notificationMessage.group.type);
                }
                // The group size, e.g. the third followedYou message gives 3.
                extras.putInt(UsageEvent.CommonEventData.number_items.toString(), receivedNotifications.size());

                // inbox style notification
                String summary = getSummaryText(context, notificationType, receivedNotifications);
                String[] inboxStyleMessage = getContentTexts(context, receivedNotifications);
                notification = new InboxStyleNotification(notificationType, notificationMessage.actionURL, largeImage, summary, inboxStyleMessage, extras);
            } else if (!TextUtils.isEmpty(notificationMessage.actionURL)) {
                // big style notification
                if (notificationMessage.largeImage != null)  {
                    // Not added to the history and given a fresh id from FLNotification.nextId, so
                    // each such message gets its own notification; the history read above is still
                    // written back unchanged.
                    notification = new BigPictureStyleNotification(FLNotification.nextId++, notificationMessage.getContentTitle(context),
                            notificationMessage.getContentText(context), notificationMessage.actionURL, notificationMessage.largeImage,
                            notificationMessage.dateSent, extras);
                } else {
                    notification = new BigTextStyleNotification(FLNotification.nextId++, notificationMessage.getContentTitle(context),
                            notificationMessage.getContentText(context), notificationMessage.actionURL, notificationMessage.smallImage,
                            notificationMessage.dateSent, extras);
                }
                // A positive expireAt wraps the built notification in an ExpireNotification; zero
                // or less means no expiry.
                if (notificationMessage.expireAt > 0) {
                    notification = new ExpireNotification(notification, notificationMessage.expireAt);
                }
            } else {
                // add current notification
                receivedNotifications.add(notificationMessage);

                extras.putInt(UsageEvent.CommonEventData.number_items.toString(), receivedNotifications.size());
                // Unknown types without a URL group under type 5: a lone message shows as
                // big-picture or big-text with its own content text as summary, and two or more
                // switch to an inbox listing every stored message.
                if (receivedNotifications.size() == 1) {
                    if (notificationMessage.largeImage != null) {
                        notification = new BigPictureStyleNotification(notificationType, notificationMessage.getContentTitle(context),
                                getSummaryText(context, notificationType, receivedNotifications), notificationMessage.actionURL, notificationMessage.largeImage,
                                notificationMessage.dateSent, extras);
                    } else {
                        notification = new BigTextStyleNotification(notificationType, notificationMessage.getContentTitle(context),
                                getSummaryText(context, notificationType, receivedNotifications), notificationMessage.actionURL, notificationMessage.smallImage,
                                notificationMessage.dateSent, extras);
                    }
                } else {
                    String[] inboxStyleMessage = getContentTexts(context, receivedNotifications);
                    String summary = getSummaryText(context, notificationType, receivedNotifications);
                    notification = new InboxStyleNotification(notificationType, notificationMessage.actionURL, summary, inboxStyleMessage, extras);

                    // track display group
                    extras.putString(UsageEvent.CommonEventData.type.toString(), notificationMessage.group.type);
                    trackDisplayGroup(receivedNotifications.size(), notificationMessage.group.type);
                }
            }

            // PendingIntent identity ignores extras, so the notification id is the request code:
            // each notification keeps its own clear intent, run when the user dismisses it.
            Intent deleteIntent = new Intent(context, ClearNotificationReceiver.class);
            // The id travels as an extra so ClearNotificationReceiver knows which notification was
            // dismissed; FLAG_CANCEL_CURRENT replaces any earlier pending intent with that id so
            // the extra is current.
            deleteIntent.putExtra("extra_clear_id", notification.id);
            notification.deleteIntent = PendingIntent.getBroadcast(context, notification.id, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Shown before the history is saved, so if showing throws, the stored group stays as
            // it was.
            notification.show(context);

            // save current notification to persister
            persister.write(persistKey(notificationType), receivedNotifications);
        } else {
            // Empty content text is reported as "no message" even when the uid is also wrong;
            // otherwise the uid check failed.
            trackDroppedNotification(TextUtils.isEmpty(notificationMessage.getContentText(context)) ? "no message" : "bad uid", notificationMessage.actionURL, notificationMessage.usage_event_type);
            Log.main.warn("unable to display notification: (uid=%s): %s [%s]", notificationMessage.uid, notificationMessage, notificationMessage.actionURL);
        }
    }

    // gets text for top level notification
    private static String getSummaryText(Context context, int notificationType, List<NotificationMessage> receivedNotifications) {
        // Types 1 and 2: one message gives its own content text, two name both actors, more name
        // the oldest actor plus the count of others, e.g. three follows give that name and 2. Type
        // 5 with several gives only the count; any other type returns null.
        String summary = null;
        switch (notificationType) {
            case 1:
                switch (receivedNotifications.size()) {
                    case 1:
                        summary = receivedNotifications.get(0).getContentText(context);
                        break;
                    case 2:
                        summary = context.getString(R.string.x_followed_you_others, receivedNotifications.get(0).group.actor.name, receivedNotifications.get(1).group.actor.name);
                        break;
                    default:
                        summary = context.getString(R.string.x_followed_you_multiple, receivedNotifications.get(0).group.actor.name, receivedNotifications.size() - 1);
                        break;
                }
                break;
            case 2:
                switch (receivedNotifications.size()) {
                    case 1:
                        summary = receivedNotifications.get(0).getContentText(context);
                        break;
                    case 2:
                        summary = context.getString(R.string.x_shared_an_article_others, receivedNotifications.get(0).group.actor.name, receivedNotifications.get(1).group.actor.name);
                        break;
                    default:
                        summary = context.getString(R.string.x_shared_an_article_multiple, receivedNotifications.get(0).group.actor.name, receivedNotifications.size() - 1);
                        break;
                }
                break;
            case 5:
                switch (receivedNotifications.size()) {
                    case 1:
                        summary = receivedNotifications.get(0).getContentText(context);
                        break;
                    default:
                        summary = context.getString(R.string.notifications_unknown_several_summary, receivedNotifications.size());
                        break;
                }
        }

        return summary;
    }

    // get text for each notification
    private static String[] getContentTexts(Context context, List<NotificationMessage> receivedNotifications) {
        // One line per stored message in stored order, so the inbox lists oldest first.
        String[] contentTexts = new String[receivedNotifications.size()];
        for (int i = 0; i < receivedNotifications.size(); i++) {
            contentTexts[i] = receivedNotifications.get(i).getContentText(context);
        }
        return contentTexts;
    }

    /**
     * The drop reason is carried in item_type.
     */
    private static void trackDroppedNotification(String reason, String url, String eventType) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "dropped")
                .set(UsageEvent.CommonEventData.url, url)
                .set(UsageEvent.CommonEventData.type, eventType)
                .set(UsageEvent.CommonEventData.item_type, reason)
                .submit();
    }

    /**
     * Records how many messages the displayed group holds and its group type.
     */
    private static void trackDisplayGroup(int numberItems, String eventType) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "display_group")
                .set(UsageEvent.CommonEventData.number_items, numberItems)
                .set(UsageEvent.CommonEventData.type, eventType)
                .submit();
    }
}
