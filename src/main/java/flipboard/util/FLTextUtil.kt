package flipboard.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View

import flipboard.model.FeedSectionLink
import flipboard.service.Section

/**
 * Text with the titles of the sections it links to made into links that open those sections.
 */
object FLTextUtil {

    /** Each first mention of a link's title in [text] opens the link's section when tapped. */
    @JvmStatic
    fun getLinkedText(text: String?, links: List<FeedSectionLink>?, section: Section, extra: Any?, navFrom: String): CharSequence {
        val linked = SpannableString(text ?: "")
        links?.forEach { link ->
            val title = link.title
            val start = if (title.isNullOrEmpty()) -1 else linked.indexOf(title)
            if (start >= 0 && link.remoteid != null) {
                linked.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        ActivityUtil.openSection(widget.context, link, navFrom)
                    }
                }, start, start + title!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return linked
    }
}
