/*
 * Holds a section header row for a RecyclerView. It inflates the generic header layout and, once
 * per holder, sets the title to a pixel text size taken from the gutter dimension and to the
 * header typeface.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import butterknife.bindView
import flipboard.app.R
import flipboard.service.FlipboardManager

class ViewHolderHeader(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.generic_section_header, parent, false)) {
    val title: FLTextView by bindView(R.id.title)

    init {
        title.applyTextSize(TypedValue.COMPLEX_UNIT_PX, parent.getResources().getDimensionPixelSize(R.dimen.gutter))
        title.typeface = FlipboardManager.getHeaderTypeface()
    }
}
