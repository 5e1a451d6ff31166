package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** A status (a short post by a person). */
class StatusItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs)
