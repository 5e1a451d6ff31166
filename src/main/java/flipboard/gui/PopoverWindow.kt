/*
 * Wraps PopupWindow around a content view with a solid colour background. show places the window
 * under the anchor or to its right, then passes it to AndroidUtil.trackPopover along with the
 * anchor's activity, when one is found.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.annotation.ColorInt
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import flipboard.toolbox.AndroidUtil
import flipboard.util.findActivity

/**
 * Coloured popover anchored to a view: below it (VERTICAL) or beside it (HORIZONTAL). A tap on it
 * runs onClick and closes it.
 */
class PopoverWindow(context: Context, private val anchor: View, content: View, private val orientation: Orientation,
                    @ColorInt color: Int, onClick: () -> Unit) :
        PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    enum class Orientation { VERTICAL, HORIZONTAL }

    /**
     * Turning this on makes the window outside-touchable and focusable, so with its background set
     * a touch outside dismisses it; turning it off clears both.
     */
    var dismissOnTouchOutside: Boolean = false
        set(value) {
            field = value
            isOutsideTouchable = value
            isFocusable = value
        }

    init {
        setBackgroundDrawable(ColorDrawable(color))
        content.setOnClickListener {
            onClick()
            dismiss()
        }
    }

    fun show() {
        if (orientation == Orientation.VERTICAL) {
            showAsDropDown(anchor)
        } else {
            // The offsets of the anchor's width and minus its height start the window at the
            // anchor's right edge and level with its top, rather than below it.
            showAsDropDown(anchor, anchor.width, -anchor.height)
        }
        anchor.findActivity()?.let { AndroidUtil.trackPopover(it, this) }
    }
}
