package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** An image item on tablets. */
class ImageItemViewTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs)
