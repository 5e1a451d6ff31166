/*
 * Holds one section group row, inflated unattached so the RecyclerView can attach it, with icon
 * and title views bound lazily from that layout.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import butterknife.bindView
import flipboard.app.R

class ViewHolderSectionItem(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.section_group_item_inner, parent, false)) {

    val icon: ImageView by bindView(R.id.special_drawer_item_drawable)

    val titleText: UsernameTextView by bindView(R.id.special_drawer_item_title)
}
