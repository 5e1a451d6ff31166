package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** A post in a numbered section, shown with its number. */
class PostItemEnumeratedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs) {
    private val numberView = TextView(context)

    init {
        addView(numberView, 0)
    }

    fun setNumber(number: Int) {
        numberView.text = number.toString()
    }
}
