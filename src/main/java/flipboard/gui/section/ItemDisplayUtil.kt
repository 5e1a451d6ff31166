package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * How items are written out on their views: the publisher line, avatars, debug text.
 */
object ItemDisplayUtil {
    private val avatarColors = intArrayOf(0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0xFF43A047.toInt(), 0xFFFB8C00.toInt(), 0xFF8E24AA.toInt())

    @JvmStatic
    fun getDebugDescription(item: FeedItem): String = "${item.title ?: ""} (${item.sourceDomain ?: item.authorDisplayName ?: "?"})"

    /** Who published the item: the source, or the author; null when neither is known. */
    @JvmStatic
    fun getPublisherName(item: FeedItem): String? = item.sourceDomain ?: item.authorDisplayName

    /** The publisher line of an item, the publisher's name in the accent colour. */
    @JvmStatic
    fun getPublisherText(context: Context, section: Section?, item: FeedItem?, accentColor: Int): CharSequence? {
        val name = item?.let { getPublisherName(it) } ?: return null
        val text = SpannableStringBuilder(name)
        text.setSpan(ForegroundColorSpan(accentColor), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /** A round avatar in a colour chosen by the name, for people without a picture. */
    @JvmStatic
    fun getDefaultAvatarDrawable(context: Context, name: String?, sizePx: Int): Drawable = ShapeDrawable(OvalShape()).apply {
        paint.color = avatarColors[Math.abs((name ?: "").hashCode()) % avatarColors.size]
        intrinsicWidth = sizePx
        intrinsicHeight = sizePx
    }

    /** Shows a person's avatar (the default one: this build loads no pictures). */
    @JvmStatic
    fun loadAvatar(context: Context, name: String?, url: String?, target: FLMediaView, size: Int, placeholderColor: Int) {
        target.setImageDrawable(getDefaultAvatarDrawable(context, name, size))
    }

    @JvmStatic
    fun linkifyTosAndPrivacy(textView: TextView) {
        Linkify.addLinks(textView, Linkify.WEB_URLS)
    }

    /** Text with simple HTML markup, as styled text. */
    @JvmStatic
    fun formatText(text: String): CharSequence = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
}
