package flipboard.model

import flipboard.toolbox.HttpUtil

internal class PlainTextLambda(private val item: FeedItem) : () -> String? {
    override fun invoke(): String? {
        // A null text returns null, and f is never called.
        return item.text?.let { HttpUtil.f(it) }
    }
}
