package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** An education module of a pagebox (find friends, create an account, ...). */
class EducationModuleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs)
