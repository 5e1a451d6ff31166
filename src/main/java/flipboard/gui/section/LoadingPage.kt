/*
 * Shows a single full-page message on a section page: the loading text first and, after
 * showNoContent, the no-content text. The message is sized and placed to fill the whole page.
 */
package flipboard.gui.section

import android.view.Gravity
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section

/**
 * The page shown while a section's items load, and, after [showNoContent], when it has none.
 */
class LoadingPage(activity: FlipboardActivity, section: Section, navFrom: String) : SectionPage(activity, Grouper.loadingGroup, section, null, navFrom) {
    private val message = TextView(activity).apply {
        gravity = Gravity.CENTER
        setText(R.string.loading_section)
    }

    init {
        addView(message)
    }

    fun showNoContent() {
        message.setText(R.string.section_no_content)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Runs after super.onMeasure so that measuredWidth and measuredHeight are set; measuring
        // exactly to them lets the centered gravity center the text in the page.
        message.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Coordinates are relative to this view, so a page spanning 100..1180 places the message
        // at 0..1080.
        message.layout(0, 0, r - l, b - t)
    }
}
