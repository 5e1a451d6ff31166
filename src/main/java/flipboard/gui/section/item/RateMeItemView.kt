package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** The in-feed card asking to rate the app. */
class RateMeItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs)
