/*
 * Adapts a list of sidebar feed items for a RecyclerView: group items become header rows, and
 * every other item becomes a tappable row with an optional icon and a title. The view type chosen
 * in getItemViewType decides which holder onCreateViewHolder builds, and onBindViewHolder relies
 * on that pairing when it casts the holder. A row tap hands the item and this adapter to
 * clickListener. sidebarGroups is a public var, so a caller that replaces it must also notify the
 * adapter.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import butterknife.bindView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.Load

class SubsectionContentGuideAdapter(
        private val activity: FlipboardActivity,
        private val section: Section,
        var sidebarGroups: List<FeedItem>,
        internal val clickListener: (FeedItem, SubsectionContentGuideAdapter) -> Unit)
: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** A group item heads its rows (ViewHolderHeader); every other item is a section row. */
    override fun getItemViewType(position: Int) = if (sidebarGroups[position].isGroup()) 0 else 1

    /**
     * Type 0 builds a header holder; any other type builds a row holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) ViewHolderHeader(parent) else ViewHolderSectionItem(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = sidebarGroups[position]
        if (holder is ViewHolderHeader) {
            holder.title.setText(item.getTitle())
            return
        }
        holder as ViewHolderSectionItem
        // A row without an image hides its icon. The VISIBLE branch is needed because a recycled
        // holder may still carry GONE from an earlier row.
        if (item.getImage() == null) {
            holder.icon.setVisibility(View.GONE)
        } else {
            holder.icon.setVisibility(View.VISIBLE)
            Load.with(activity).placeholder(R.drawable.permalink_img_default).load(item.getImage()).into(holder.icon)
        }
        holder.titleText.setText(item.getTitle())
        // The listener is replaced on every bind so that a recycled row reports the item it now
        // shows.
        holder.itemView.setOnClickListener { clickListener(item, this) }
    }

    override fun getItemCount() = sidebarGroups.size

    class ViewHolderItem(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.subsection_content_guide_view, parent, false)) {
        val titleText: UsernameTextView by bindView(R.id.title)
        val icon: ImageView by bindView(R.id.icon)
    }

}
