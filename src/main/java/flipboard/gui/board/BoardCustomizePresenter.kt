package flipboard.gui.board

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The board customizer sheet: the board's topics, and a button above the sheet that closes it.
 */
class BoardCustomizePresenter(section: Section, activity: FlipboardActivity, sheetLayout: BottomSheetLayout,
                              navMethod: UsageEvent.MethodEventData, navFrom: String, onDone: () -> Unit) {
    val headerButton: View = Button(activity).apply {
        setText(R.string.board_customize_done)
        setOnClickListener {
            sheetLayout.dismissSheet()
            onDone()
        }
    }
    val contentView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xFFFFFFFF.toInt())
        addView(headerButton)
        section.meta.subsections?.forEach { topic ->
            addView(TextView(activity).apply { text = topic.title })
        }
    }
}
