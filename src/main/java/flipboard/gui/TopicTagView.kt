/*
 * Shows a single-line, centred, uppercase topic tag that restyles itself from two flags, selected
 * and inverted, and opens the topic's section when tapped. Every constructor applies the same text
 * setup. The XML constructors then read the text size and three background resources from styled
 * attributes before the first style update. updateStyle is the one place where colour and
 * background are set. The inverted setter and the setSelected override call it only when a flag
 * actually changes. bind sets the text and a click listener that resolves the section, adds ad
 * data when the item has an ad, and starts the section screen.
 */
package flipboard.gui

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import flipboard.app.R
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil
import flipboard.util.TouchFeedbackHelper

class TopicTagView : FLTextView {
    /**
     * Backs the overridden isSelected and setSelected pair, so the style follows this field rather
     * than the base view's selected state.
     */
    private var selected: Boolean = false
    private val defaultTextSize = 12f  // DIPS
    var inverted: Boolean = false
        set(inverted) {
            // Skipping equal values avoids resetting colour and background on every assignment.
            if (field != inverted) {
                field = inverted
                updateStyle(inverted, selected)
            }
        }

    private val touchFeedbackHelper = TouchFeedbackHelper(this)

    /**
     * Sets whether or not to apply the touch scaling transformation.
     */
    var touchScalingEnabled: Boolean = false

    /**
     * Drawable resource ids. XML attributes may replace them, and updateStyle always reads the
     * current value.
     */
    private var selectedBackground = R.drawable.topic_tag_selected_background
    private var normalBackground = R.drawable.topic_tag_normal_background
    private var invertedBackground = R.drawable.topic_tag_inverted_background

    constructor(context: Context) : super(context) {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        // letterSpacing exists only from Lollipop onward, so older devices keep the default
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            letterSpacing = 0.05f
        }
        typeface = FlipboardManager.getTagTypeface()
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize)
        // This constructor reads no attributes, so it sets the 12dp size and applies the style
        // itself; the XML constructors do both inside applyAttributes.
        updateStyle(inverted, selected)
    }

    /**
     * Passes 0 as the default style, so only the theme and the XML attributes apply.
     */
    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0) {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            letterSpacing = 0.05f
        }
        typeface = FlipboardManager.getTagTypeface()
        applyAttributes(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
        : super(context, attrs, defStyle) {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            letterSpacing = 0.05f
        }
        typeface = FlipboardManager.getTagTypeface()
        applyAttributes(attrs, defStyle)
    }

    private fun applyAttributes(attrs: AttributeSet, defStyle: Int) {
        val attributes = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.TopicTagView,
                defStyle, 0
        )
        // -1 marks the text size as absent, so the 12dp default applies; a set value is already
        // in pixels.
        val textSize = attributes.getDimensionPixelSize(R.styleable.TopicTagView_android_textSize, -1)
        if (textSize == -1) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize)
        } else {
            applyTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        // Each background falls back to the value already held, so an attribute left out of the
        // XML keeps the built-in drawable.
        selectedBackground = attributes.getResourceId(R.styleable.TopicTagView_selectedBackground, selectedBackground)
        normalBackground = attributes.getResourceId(R.styleable.TopicTagView_normalBackground, normalBackground)
        invertedBackground = attributes.getResourceId(R.styleable.TopicTagView_invertedBackground, invertedBackground)
        // The style is applied after the backgrounds are read so that the first draw uses any
        // overridden drawables; the typed array is recycled only after its last read.
        updateStyle(inverted, selected)
        attributes.recycle()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Scaling feedback is added on top of normal handling. The base handler always runs and
        // supplies the return value, so clicks still fire.
        if (touchScalingEnabled) {
            touchFeedbackHelper.handleTouchEvent(event)
        }
        return super.onTouchEvent(event)
    }

    override fun setSelected(selected: Boolean) {
        // The base setSelected is not called; only the local flag and the style change.
        if (this.selected != selected) {
            this.selected = selected
            updateStyle(inverted, selected)
        }
    }

    override fun isSelected(): Boolean {
        return selected
    }

    private fun updateStyle(inverted: Boolean, selected: Boolean) {
        val textColor: Int
        val background: Int
        // Selected outranks inverted: a tag that is both selected and inverted gets white text on
        // the selected background. Only an unselected inverted tag uses the inverted background.
        if (selected) {
            textColor = R.color.white
            background = selectedBackground
        } else if (inverted) {
            textColor = R.color.white
            background = invertedBackground
        } else {
            textColor = R.color.topic_tag_normal_text
            background = normalBackground
        }
        // textColor holds a colour resource id and is resolved to an actual colour here.
        setTextColor(ContextCompat.getColor(context, textColor))
        setBackgroundResource(background)
    }

    fun setTopicText(topicDisplayName: String) {
        // Uppercasing uses the view's text locale when one is set, otherwise the configuration
        // locale, because case rules vary by locale.
        val locale = textLocale ?: context.resources.configuration.locale
        val upperText = topicDisplayName.toUpperCase(locale)
        text = ItemDisplayUtil.formatText(upperText)
    }

    fun bind(parentSection: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        val topicName = topicSectionLink.title
        setTopicText(topicName)
        setOnClickListener {
            // The section is looked up when the tag is clicked, not when bind runs.
            val section = FlipboardManager.instance.getSectionRegistry().sectionFor(topicSectionLink)
            val flintAd = item.getFlintAd()
            // Ad fields are set on the looked-up section only when the item has an ad. The parent
            // id is added only when a parent section was given.
            if (flintAd != null) {
                section.flintAdId = flintAd.ad_id
                section.flintAdUsage = UsageHelper.getFlintAdUsage(flintAd)
                if (parentSection != null) {
                    section.parentSectionId = parentSection.meta.getRemoteid()
                }
            }
            // The section's remote id and the fixed source tag "topic_tag" build the intent for
            // the section screen.
            val intent = ActivityUtil.getSectionIntent(context, section.meta.getRemoteid(), "topic_tag")
            context.startActivity(intent)
        }
    }
}
