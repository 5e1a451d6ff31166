/*
 * Lays out ad overlay customizations (images or text) on a transparent frame, positioned from
 * alignment and inset values. setItem optionally adds a full-size tinted image of the item, then
 * builds one view for each customization whose targetMultipageIndex equals pageIndex. setIndex and
 * setBounds have to be called before setItem, because the filter and all margins and sizes are
 * computed at that point and not again. Clicking an overlay with a click-out URL opens it through
 * the ad manager when the item carries an ad. Otherwise the URL goes to the URL handler, with a
 * plain view intent as the fallback.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.FLAdManager
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.util.Load

class OverlayItemView(context: Context) : FrameLayout(context), SectionViewHolder {
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    /**
     * Height taken by content above this view, and removed from the space that insets are scaled
     * against.
     */
    private var offsetTop = 0
    /**
     * Stays -1 until setIndex is called, and only customizations whose index equals this value are
     * shown.
     */
    private var pageIndex = -1
    /**
     * Falls back to the screen height when setBounds is never called, giving a height ratio of 1
     * when offsetTop is also 0.
     */
    private var availableHeight = AndroidUtil.getScreenHeight()
    /**
     * Added in dp to every margin, so an overlay with all insets at 0 still sits 12 dp from each
     * edge it is aligned to.
     */
    val FIXED_INSET: Int = 12
    /**
     * Scales every font size down; a fontSize of 15 becomes 13.5 and is truncated to 13.
     */
    val FIXED_TEXT_MULTIPLIER: Double = .9

    init {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    override fun getItem(): FeedItem = feedItem

    override fun getView(): OverlayItemView = this

    override fun getActionView(actionId: Int): View? = null

    fun setBounds(offsetTop: Int, availableHeight: Int) {
        this.offsetTop = offsetTop
        this.availableHeight = availableHeight
    }

    override fun setItem(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        if (item.isImage) {
            val imageView = FLMediaView(context)
            // The overlay_background color is drawn over the image as a foreground tint.
            imageView.setForeground(ColorDrawable(ContextCompat.getColor(context, R.color.overlay_background)))
            Load.with(context).load(item.image).into(imageView)
            addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

        // A null customization list is treated as empty, so only the optional background image is
        // added.
        setOverlays(item.overlayCustomizations ?: listOf())
    }

    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        overlays
                .filter { it.targetMultipageIndex == pageIndex }
                .forEach {
                    val image = it.image
                    val text = it.text
                    // An image takes priority when a customization has both image and text; with
                    // neither, nothing is added.
                    val view = when {
                        image != null -> {
                            val imageView = FLMediaView(context)
                            // Images marked noCrop are shown whole with CENTER_INSIDE; the others
                            // are center-cropped while loading.
                            if (image.noCrop()) {
                                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                                Load.with(context).load(image).into(imageView)
                            } else {
                                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                                Load.with(context).load(image).centerCrop().into(imageView)
                            }
                            imageView
                        }
                        text != null -> {
                            val textView = FLStaticTextView(context)
                            textView.setText(text)
                            val textWeight = it.fontWeight
                            val textKind = it.fontType
                            if (textWeight != null && textKind != null) {
                                // The typeface is changed only when weight and type are both
                                // given; otherwise the view's default stays.
                                textView.setTypeface(FlipboardManager.getTypeface(textWeight, textKind))
                            }
                            textView.setLineSpacingMultiplier(it.lineHeightMultiple)
                            textView.setTextColor(ContextCompat.getColor(context, R.color.overlay_text))
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (it.fontSize * FIXED_TEXT_MULTIPLIER).toInt())
                            textView
                        }
                        else -> null
                    }
                    view?.let { view ->
                        val clickUrl = it.clickOutURL
                        clickUrl?.let {
                            view.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // The item is read when the click happens, so the ad of the
                                    // item bound at that moment is used.
                                    val flintAd = getItem().flintAd
                                    if (flintAd != null) {
                                        FLAdManager.openAdUrl(context, section, flintAd, clickUrl)
                                        FLAdManager.submitClickTracking(flintAd.click_value, flintAd.click_tracking_urls, flintAd)
                                    } else {
                                        // Falls back to a plain ACTION_VIEW intent only when the
                                        // URL handler reports that it did not handle the URL.
                                        if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(clickUrl), "advertisement", null)) {
                                            context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickUrl)))
                                        }
                                    }
                                }
                            })
                        }
                        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
                        // An unknown or missing alignment leaves 0 on that axis, which FrameLayout
                        // places from the top or left edge.
                        var vAlignment = 0
                        val vAlignParam = it.verticalAlignment
                        if (vAlignParam != null) {
                            when (vAlignParam) {
                                "top" -> vAlignment = Gravity.TOP
                                "center" -> vAlignment = Gravity.CENTER_VERTICAL
                                "bottom" -> vAlignment = Gravity.BOTTOM
                                else -> {
                                }
                            }
                        }
                        var hAlignment = 0
                        val hAlignParam = it.horizontalAlignment
                        if (hAlignParam != null) {
                            when (hAlignParam) {
                                "left" -> hAlignment = Gravity.LEFT
                                "center" -> hAlignment = Gravity.CENTER_HORIZONTAL
                                "right" -> hAlignment = Gravity.RIGHT
                                else -> {
                                }
                            }
                        }
                        layoutParams.gravity = vAlignment or hAlignment
                        var left = it.leftInset
                        var right = it.rightInset

                        // Horizontally centered images lose their side insets, while centered text
                        // gets equal insets using the larger one: left 10 and right 20 both become
                        // 20.
                        if (hAlignment == Gravity.CENTER_HORIZONTAL) {
                            if (image != null) {
                                left = 0f
                                right = 0f
                            } else {
                                if (right > left) {
                                    left = right
                                } else {
                                    right = left
                                }
                            }
                        }

                        val availableHeight = availableHeight - offsetTop
                        // Vertical insets shrink with the space left under offsetTop: a screen of
                        // 2000 px with offsetTop 500 gives a ratio of 0.75.
                        val heightRatio: Float = availableHeight.toFloat() / AndroidUtil.getScreenHeight().toFloat()
                        layoutParams.leftMargin = AndroidUtil.dpToPx((left + FIXED_INSET))
                        layoutParams.rightMargin = AndroidUtil.dpToPx((right + FIXED_INSET))
                        val top = AndroidUtil.dpToPxForHeight((it.topInset * heightRatio) + FIXED_INSET, availableHeight)
                        // A top-aligned overlay whose margin is smaller than offsetTop is pushed
                        // below the offset: a top of 40 with offsetTop 100 becomes 140.
                        layoutParams.topMargin = if (vAlignment == Gravity.TOP && top < offsetTop) top + offsetTop else top.toInt()
                        layoutParams.bottomMargin = AndroidUtil.dpToPxForHeight((it.bottomInset * heightRatio) + FIXED_INSET, availableHeight).toInt()
                        // Explicit maximum sizes win only when both are positive; otherwise images
                        // are sized from their original dimensions scaled by getImageScale, and
                        // text keeps wrap_content.
                        if (it.imageMaxWidth > 0 && it.imageMaxHeight > 0) {
                            layoutParams.width = AndroidUtil.dpToPx(it.imageMaxWidth).toInt()
                            layoutParams.height = AndroidUtil.dpToPxForHeight(it.imageMaxHeight, this.availableHeight).toInt()
                        } else if (image != null) {
                            val ratio = AndroidUtil.getImageScale(image.original_width, image.original_height)
                            layoutParams.width = AndroidUtil.toImageWidth(image.original_width * ratio)
                            layoutParams.height = AndroidUtil.toImageHeight(image.original_height * ratio, this.availableHeight)
                        }

                        addView(view, layoutParams)
                    }
                }
    }

    override fun setActionClickListener(actionId: Int, onClickListener: View.OnClickListener) {}

    override fun isSelectable(actionId: Int): Boolean = false

    override fun isFullWidth(): Boolean = false

    fun setIndex(index: Int) {
        pageIndex = index
    }
}
