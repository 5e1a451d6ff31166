package flipboard.gui.section.item

import android.content.Context
import flipboard.model.FeedItem

/**
 * A post on phones. Where its picture goes ([layout]) follows from the size of its area and the
 * item, see [chooseLayout].
 */
class PostItemPhone(context: Context) : BasicItemView(context) {
    enum class Layout { IMAGE_RIGHT, IMAGE_RIGHT_FULL_HEIGHT, FULL_BLEED, IMAGE_TOP, NO_IMAGE }

    private var canFullBleed = false
    private var mustFullBleed = false
    private var galleryPost = false

    /** The width of the picture beside the text; the page evens it out between posts. */
    var imageWidth: Int = 0

    var layout: Layout? = null
        private set

    fun setCanFullBleed(canFullBleed: Boolean) {
        this.canFullBleed = canFullBleed
    }

    fun setMustFullBleed(mustFullBleed: Boolean) {
        this.mustFullBleed = mustFullBleed
    }

    fun setIsGalleryPost(galleryPost: Boolean) {
        this.galleryPost = galleryPost
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val item = getItem()
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (item != null) {
            layout = chooseLayout(width, height, item, mustFullBleed || (canFullBleed && galleryPost), canFullBleed, galleryPost)
            if (imageWidth == 0 && (layout == Layout.IMAGE_RIGHT || layout == Layout.IMAGE_RIGHT_FULL_HEIGHT)) {
                imageWidth = width / 3
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        /**
         * Full bleed when asked; no picture without an image; the picture on top in tall areas
         * (or alone in its row and at least 0.6 as tall as wide), to the right otherwise, taking
         * the whole height in flat areas (less than 0.4 as tall as wide).
         */
        @JvmStatic
        fun chooseLayout(width: Int, height: Int, item: FeedItem, fullBleed: Boolean, soloItemInRow: Boolean, gallery: Boolean): Layout = when {
            fullBleed -> Layout.FULL_BLEED
            !item.hasImage() -> Layout.NO_IMAGE
            height >= width || (soloItemInRow && height >= width * 0.6f) -> Layout.IMAGE_TOP
            height < width * 0.4f -> Layout.IMAGE_RIGHT_FULL_HEIGHT
            else -> Layout.IMAGE_RIGHT
        }
    }
}
