package flipboard.gui.notifications

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.notifications.NotificationIntentHelper

/**
 * The notifications sheet of the home carousel: a tab of the user's own notifications and, when
 * asked for, a tab of activity on the user's magazines. The notifications are the messages the app
 * received and keeps (NotificationIntentHelper's history per type).
 */
class NotificationSubTabsFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_medium)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply {
                setText(R.string.notifications)
                textSize = 20f
            })
            // The kept messages of each type, newest first.
            val messages = listOf(0, 1, 2, 5).flatMap { NotificationIntentHelper.getReceivedNotifications(it) }.sortedByDescending { it.dateSent }
            messages.forEach { message -> addView(TextView(context).apply { text = message.getContentText(context) }) }
            if (messages.isEmpty()) {
                addView(TextView(context).apply { setText(R.string.notifications_none) })
            }
            if (arguments?.getBoolean(EXTRA_SHOW_ACTIVITY_TAB) == true) {
                addView(TextView(context).apply { setText(R.string.notifications_activity_none) })
            }
        }
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, TAG)
    }

    companion object {
        private const val TAG = "notification_sub_tabs"
        private const val EXTRA_SHOW_ACTIVITY_TAB = "extra_show_activity_tab"

        @JvmStatic
        fun newInstance(showActivityTab: Boolean) = NotificationSubTabsFragment().apply {
            arguments = Bundle().apply { putBoolean(EXTRA_SHOW_ACTIVITY_TAB, showActivityTab) }
        }
    }
}
