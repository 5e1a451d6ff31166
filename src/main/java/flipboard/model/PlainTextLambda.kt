package flipboard.model

import flipboard.toolbox.HttpUtil

internal class PlainTextLambda(private val item: FeedItem) : () -> String? {
    override fun invoke(): String? {
        // A null text returns null; only a text is stripped of its HTML.
        return item.text?.let { HttpUtil.stripHtml(it) }
    }
}
