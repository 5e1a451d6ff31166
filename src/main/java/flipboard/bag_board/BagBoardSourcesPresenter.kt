/*
 * Presents the user's sections as a selectable list of sources. The constructor turns each section
 * that is not excluded and not flagged by shouldHide into a Source, then wires the RecyclerView
 * and the search button. SourcesAdapter binds each Source into a SourceHolder. A tap on a holder
 * flips that Source's isSelected and passes the whole selected subset to sourcesUpdated. Both
 * inner classes read the presenter's sources list directly.
 */
package flipboard.bag_board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import butterknife.bindView

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getAppConfig
import flipboard.toolbox.setTextOrGone
import flipboard.util.Load

class BagBoardSourcesPresenter @JvmOverloads constructor(
        private val activity: FlipboardActivity,
        val sourcesUpdated: (List<Source>) -> Unit,
        private val shouldHide: (Section) -> Boolean = { false },
        val showSearch: (BagBoardSourcesPresenter) -> Unit) {

    var sources: List<Source>
    val view: View = View.inflate(activity, R.layout.bag_board_sources, null)
    val adapter = SourcesAdapter(activity)

    init {
        sources = FlipboardManager.instance.getUser().sections
                .filter { !it.isExcluded() && !shouldHide(it) }
                .map {
                    // The image is the first non-null of the feed item's available image, the
                    // topic image, and the meta image URL wrapped as an Image. A missing title
                    // shows as "Unknown", and cropping is on unless the section is uncropped.
                    Source(
                            it.meta.getRemoteid(),
                            it.getTitle() ?: "Unknown",
                            it.getSubtitle(),
                            it.feedItem?.getAvailableImage()
                                    ?: it.getMeta().getTopicImage()
                                    ?: it.meta.getImageUrl()?.let { Image(it) },
                            !it.isUncropped())
                }

        val recyclerView = view.findViewById<View>(R.id.sources_recycler_view) as RecyclerView
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        view.findViewById<View>(R.id.search_btn)!!.setOnClickListener { showSearch(this) }
    }

    inner class SourceHolder(val activity: FlipboardActivity, parent: ViewGroup) : RecyclerView.ViewHolder(activity.layoutInflater.inflate(R.layout.bag_board_sources_item, parent, false)) {
        val imageView: FLMediaView by bindView(R.id.imageView)
        val titleView: FLTextView by bindView(R.id.title_view)
        val subtitleView: FLTextView by bindView(R.id.subtitle_view)
        val checkMarkView: View by bindView(R.id.check_mark_view)
        var source: Source? = null

        init {
            // Ignored until a bind sets source. The check mark is updated in place without
            // rebinding, and the callback gets the full current selection, not just the toggled
            // item.
            itemView.setOnClickListener {
                source?.let {
                    // Toggle the selection and update the UI.
                    it.isSelected = !it.isSelected
                    checkMarkView.visibility = if (it.isSelected) View.VISIBLE else View.INVISIBLE
                    sourcesUpdated(sources.filter { it.isSelected })
                }
            }
        }
    }

    inner class SourcesAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return SourceHolder(activity, parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val sourceHolder = holder as SourceHolder
            val source = sources[position]
            // Holders are recycled across positions, so storing the Source on the holder lets its
            // click listener toggle the item now bound.
            sourceHolder.source = source
            source?.let { tocSource ->
                val sourceThumbnailLoader = Load.with(sourceHolder.activity).load(tocSource.image)
                        .let {
                            // Without an image, the app config's default magazine image URL is
                            // loaded as a fallback over a white placeholder.
                            if (tocSource.image != null) {
                                it.withImage(tocSource.image)
                            } else {
                                it.fallbackUrl(getAppConfig().DefaultMagazineImageURLString).placeholder(R.drawable.white_background)
                            }
                        }
                if (tocSource.centerCropImage) {
                    sourceThumbnailLoader.centerCrop()
                }
                sourceThumbnailLoader.into(sourceHolder.imageView)

                sourceHolder.titleView.text = tocSource.title

                sourceHolder.subtitleView.setTextOrGone(tocSource.subtitle)
                // Set on every bind so a recycled holder does not keep the previous item's check.
                // INVISIBLE keeps the mark's space in the layout.
                sourceHolder.checkMarkView.visibility = if (tocSource.isSelected) View.VISIBLE else View.INVISIBLE
            }

        }

        override fun getItemCount() = sources.size

    }
}
