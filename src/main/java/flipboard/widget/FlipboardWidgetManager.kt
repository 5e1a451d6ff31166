package flipboard.widget

import android.content.Intent
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The home-screen widget's side of app launches: a launch from the widget is counted, and the
 * widget's cover stories are brought up to date.
 */
object FlipboardWidgetManager {
    private fun fromWidget(intent: Intent) = intent.getStringExtra("launch_from") == "widget"

    /** Counts a launch from the widget into the section. */
    @JvmStatic
    fun trackLaunch(intent: Intent, sectionId: String, itemId: String?, extra: Any?) {
        if (fromWidget(intent)) {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.target_id, itemId)
                    .set(UsageEvent.CommonEventData.nav_from, "widget")
                    .submit()
        }
    }

    /** The widget shows cover stories: they are refreshed when the app is opened from it. */
    @JvmStatic
    fun handleWidgetIntent(intent: Intent, sectionId: String?, itemId: String?, extra: Any?) {
        if (fromWidget(intent)) {
            Section.refresh(FlipboardManager.instance.getUser().getCoverStories(), false)
        }
    }
}
