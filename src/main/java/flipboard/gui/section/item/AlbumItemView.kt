package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** A photo album item. */
class AlbumItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs)
