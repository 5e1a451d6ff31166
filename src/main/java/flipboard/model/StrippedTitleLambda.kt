package flipboard.model

import flipboard.toolbox.HttpUtil

internal class StrippedTitleLambda(private val item: FeedItem) : () -> String? {
    override fun invoke(): String? {
        // A null title returns null, and f is never called.
        return item.title?.let { HttpUtil.f(it) }
    }
}
