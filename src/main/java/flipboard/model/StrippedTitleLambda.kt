package flipboard.model

import flipboard.toolbox.HttpUtil

internal class StrippedTitleLambda(private val item: FeedItem) : () -> String? {
    override fun invoke(): String? {
        // A null title returns null; only a title is stripped of its HTML.
        return item.title?.let { HttpUtil.stripHtml(it) }
    }
}
