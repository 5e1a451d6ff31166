/*
 * Shows a reminder notification to users who are not logged in, driven by an alarm.
 * scheduleReminder sets a one-shot or inexact repeating alarm whose broadcast reaches onReceive.
 * onReceive shows a BuildFlipboardNotification and counts it in shared preferences up to the
 * configured maximum; once the count is reached, the user is logged in or the app is active, it
 * cancels the alarm instead. Schedule, receive and cancel build the alarm's PendingIntent with the
 * same request code and target, so they address one alarm. Alarm work runs on the main thread
 * under a partial wake lock.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.app.FlipboardApplicationHelper;
import flipboard.model.ConfigSetting;
import flipboard.notifications.BuildFlipboardNotification;
import flipboard.notifications.FLNotification;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AppStateHelper;
import flipboard.toolbox.usage.UsageEvent;

public class FirstLaunchReminderReceiver extends BroadcastReceiver {

    /**
     * Request code shared by every PendingIntent here; matching ignores extras, so these all refer
     * to the same alarm.
     */
    private static final int PENDING_ALARM_ID = 270101;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                // Only the action set by scheduleReminder is handled; a broadcast without this
                // extra does nothing.
                String intentAction = intent.getStringExtra("extra_alarm_action");
                if (intentAction != null) {
                    ConfigSetting config = FlipboardManager.instance.getConfigSetting();
                    boolean appIsActive = AppStateHelper.INSTANCE.isActive();
                    boolean isLoggedIn = FlipboardManager.instance.getUser().isLoggedIn();
                    if (intentAction.equals("action_alarm_reminder")) {
                        int timesShown = FlipboardManager.instance.getSharedPrefs().getInt("pref_times_first_launch_reminder_shown", 0);
                        // E.g. with a maximum of 3 and 3 already shown, a logged-in user, or an
                        // active app, nothing is shown and the alarm is cancelled so it stops
                        // repeating.
                        boolean shouldDisplayNotification = (timesShown < config.FirstRunNotificationMaxTimes) && !isLoggedIn && !appIsActive;
                        if (shouldDisplayNotification) {
                            trackEvent(UsageEvent.EventAction.trigger_notification);

                            BuildFlipboardNotification n = new BuildFlipboardNotification();
                            n.show(context);

                            // Counted only after showing, so the count matches notifications
                            // actually displayed.
                            FlipboardManager.instance.getSharedPrefs().edit().putInt("pref_times_first_launch_reminder_shown", timesShown + 1).apply();
                        } else {
                            // Rebuilt from the received intent with the same request code, so
                            // cancel matches the scheduled alarm.
                            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                                    FlipboardApplicationHelper.INSTANCE.getAppContext(),
                                    PENDING_ALARM_ID,
                                    intent,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            AlarmManager alarmManager = (AlarmManager) FlipboardApplicationHelper.INSTANCE.getAppContext().getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(alarmPendingIntent);
                        }
                    }
                }
            }
        });
    }

    public static void scheduleReminder(final Context context) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                ConfigSetting config = FlipboardManager.instance.getConfigSetting();
                // Config delays are in seconds and become milliseconds; e.g. 3600 gives 3,600,000
                // ms from now on the elapsed-realtime clock.
                long initalDelay = config.FirstRunNotificationInitialDelay * 1000L;
                long delay = config.FirstRunNotificationRepeatDelay * 1000L;
                Intent intent = new Intent(FlipboardApplicationHelper.INSTANCE.getAppContext(), FirstLaunchReminderReceiver.class);
                intent.putExtra("extra_alarm_action", "action_alarm_reminder");
                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(FlipboardApplicationHelper.INSTANCE.getAppContext(),
                        PENDING_ALARM_ID,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) FlipboardApplicationHelper.INSTANCE.getAppContext()
                        .getSystemService(Context.ALARM_SERVICE);
                // A positive repeat delay repeats at roughly that interval; zero or less fires
                // once. ELAPSED_REALTIME does not wake a sleeping device, so a due alarm waits
                // until it wakes.
                if (delay > 0) {
                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initalDelay, delay, alarmPendingIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + initalDelay, alarmPendingIntent);
                }

                trackEvent(UsageEvent.EventAction.schedule_notification);
            }
        });
    }


    /**
     * The intent has no extra yet still matches the scheduled one, since extras are ignored when
     * matching; the shown reminder is also removed.
     */
    public static void cancelReminder(final Context context) {
        Intent intent = new Intent(FlipboardApplicationHelper.INSTANCE.getAppContext(), FirstLaunchReminderReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(FlipboardApplicationHelper.INSTANCE.getAppContext(),
                PENDING_ALARM_ID,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) FlipboardApplicationHelper.INSTANCE.getAppContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmPendingIntent);

        // clear notification from statusbar
        FLNotification.clearNotifications(context, BuildFlipboardNotification.TYPE);
    }

    /**
     * Calls clearNotificationTag with the reminder's tag, then posts the click event to the main
     * thread.
     */
    public static void trackNotificationClick() {
        FlipboardManager.instance.clearNotificationTag(BuildFlipboardNotification.TAG);
        FlipboardManager.postOnMainThread(new Runnable() {
            @Override
            public void run() {
                trackEvent(UsageEvent.EventAction.click_notification);
            }
        });
    }

    /**
     * The wake lock is taken before posting and released in finally once the runnable finishes or
     * throws, keeping the CPU awake until the posted work has run.
     */
    private static void runWithWakeLock(Context context, final Runnable r) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FLIPBOARD");
        wl.acquire();
        Runnable wrappedRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    wl.release();
                }
            }
        };
        FlipboardManager.postOnMainThread(wrappedRunnable);
    }

    /**
     * Every reminder event uses the firstlaunch category with type "reminder".
     */
    static void trackEvent(UsageEvent.EventAction action) {
        UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, "reminder")
                .submit();
    }
}
