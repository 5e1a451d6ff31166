package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** A list item (a list of links or posts). */
class ListItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs)
