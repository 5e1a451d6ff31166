/*
 * Exercises FirstLaunchReminderReceiver's scheduling, firing, show limit, cancelling and tap
 * handling through Robolectric's shadow AlarmManager and NotificationManager. setUp logs out,
 * stops every active screen and removes the shown counter from shared preferences, because earlier
 * tests leave this process-wide state behind. fire() calls onReceive directly with the reminder
 * action instead of waiting for the alarm, then idles the main looper. The interval and the limit
 * of two come from the server's config.json, so the numbers asserted here follow that file.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import flipboard.ServerTest;
import flipboard.activities.LaunchActivity;
import flipboard.notifications.BuildFlipboardNotification;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstLaunchReminderReceiverTest extends ServerTest {
    private Context context;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The shadow records alarms set through the real AlarmManager so they can be inspected.
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // other tests may leave a user logged in, an activity started or reminders counted
        FlipboardManager.logOutUser();
        // Stops screens until none is active, so the reminder sees the app in the background.
        while (AppStateHelper.INSTANCE.isActive()) {
            AppStateHelper.INSTANCE.activityStopped();
        }
        // With the key gone, timesShown starts from 0.
        FlipboardManager.instance.getSharedPrefs().edit().remove("pref_times_first_launch_reminder_shown").commit();
    }

    private void fire() {
        // The extra selects the reminder branch of onReceive.
        Intent alarm = new Intent(context, FirstLaunchReminderReceiver.class).putExtra("extra_alarm_action", "action_alarm_reminder");
        new FirstLaunchReminderReceiver().onReceive(context, alarm);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads 0 when the counter has never been written.
     */
    private int timesShown() {
        return FlipboardManager.instance.getSharedPrefs().getInt("pref_times_first_launch_reminder_shown", 0);
    }

    @Test
    public void scheduledReminderShowsUntilTheLimitThenStops() {
        FirstLaunchReminderReceiver.scheduleReminder(context);
        ShadowLooper.idleMainLooper();
        // config.json: first after 86400 s, then every 172800 s
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        assertNotNull(scheduled);
        // 172800 seconds times 1000 gives the interval in milliseconds, 172,800,000.
        assertEquals(172800 * 1000L, scheduled.interval);

        // the anonymous user, with the app in the background, gets it at most twice (config.json)
        fire();
        // The reminder is posted under the shared notification tag with id 4.
        assertNotNull(shadowOf(notifications).getNotification(BuildFlipboardNotification.TAG, 4));
        assertEquals(1, timesShown());
        fire();
        assertEquals(2, timesShown());
        fire();
        // The third firing is past the limit of two, so the count stays at 2.
        assertEquals(2, timesShown());
        // past the limit the alarm is cancelled for good
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void cancelDropsTheAlarmAndTheNotification() {
        FirstLaunchReminderReceiver.scheduleReminder(context);
        ShadowLooper.idleMainLooper();
        fire();
        // Exactly one notification, the reminder, is showing.
        assertEquals(1, shadowOf(notifications).size());
        FirstLaunchReminderReceiver.cancelReminder(context);
        assertNull(alarms.peekNextScheduledAlarm());
        // Cancelling removes the posted reminder along with the alarm.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aTapOnTheReminderIsCountedAndRemovesIt() {
        // The reminder is fired without being scheduled; only the notification it posts is needed.
        fire();
        List<UsageEvent.EventAction> sent = new ArrayList<>();
        // Collects the action of every usage event posted from now on.
        UsageEvent.getUsageManager.call().getEventBus().subscribe(event -> sent.add(event.event_action));
        // the tap opens the app at its launcher activity
        Intent tap = shadowOf(shadowOf(notifications).getNotification(BuildFlipboardNotification.TAG, 4).contentIntent).getSavedIntent();
        // Starting the launcher activity with the saved intent stands for the tap.
        Robolectric.buildActivity(LaunchActivity.class, tap).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notifications).size());
        // The tap was counted as a click on a notification.
        assertTrue(sent.contains(UsageEvent.EventAction.click_notification));
    }
}
