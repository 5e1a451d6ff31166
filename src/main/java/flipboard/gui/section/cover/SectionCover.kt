package flipboard.gui.section.cover

import android.content.Context
import android.util.AttributeSet
import flipboard.gui.section.item.BasicItemView

/** The full-page cover of a section. */
class SectionCover @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs)
