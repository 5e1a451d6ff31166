package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** A post in a narrow area (half the width or less). */
class PostItemViewNarrow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs)
