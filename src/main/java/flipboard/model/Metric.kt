/*
 * Holds a typed metric count and turns its type and count into a localized label. getDisplayName
 * returns the stored displayName when one is set. Otherwise it derives a label through
 * chooseDisplayName from type and raw, reading the text from the app context that FlipboardManager
 * gives.
 */
package flipboard.model

import flipboard.app.R
import flipboard.json.JsonSerializable
import flipboard.service.FlipboardManager

/**
 * A metric value.
 */
class Metric(val type: String) : JsonSerializable() {
    companion object {

        const val TYPE_READERS = "readers"
        @JvmField var TYPE_MAGAZINE_COUNT = "magazineCount"
        @JvmField var TYPE_FOLLOWERS = "follower"
        @JvmField var TYPE_FOLLOWING = "follow"
        @JvmField var TYPE_FAVORITE = "favorite"
        @JvmField var TYPE_ARTICLES = "articles"

        /**
         * Picks a singular or plural string resource by type. For example, articles with raw 1
         * gives R.string.article, while 0 or 2 gives R.string.articles. Readers, follower and any
         * other type match no branch, so messageId stays 0.
         */
        fun chooseDisplayName(type: String, raw: Int): String {
            val singular: Boolean
            var messageId = 0

            // Only exactly 1 counts as singular, so zero and negative counts take the plural form.
            singular = raw == 1
            if (type == Metric.TYPE_ARTICLES) {
                if (singular) {
                    messageId = R.string.article
                } else {
                    messageId = R.string.articles
                }
            } else if (type == Metric.TYPE_MAGAZINE_COUNT) {
                if (singular) {
                    messageId = R.string.magazine
                } else {
                    messageId = R.string.magazines
                }
            } else if (type == Metric.TYPE_FAVORITE) {
                if (singular) {
                    messageId = R.string.favorite
                } else {
                    messageId = R.string.favorites
                }
            } else if (type == Metric.TYPE_FOLLOWING) {
                if (singular) {
                    messageId = R.string.following
                } else {
                    messageId = R.string.follow
                }
            }
            // Unknown types have no display name
            if (messageId == 0) {
                return ""
            } else {
                return FlipboardManager.getAppContext().getString(messageId)
            }
        }
    }

    var raw: Int = 0
        private set

    val value: String = "0"

    private var displayName: String? = null

    fun getDisplayName(): String {
        return displayName ?: chooseDisplayName(type, raw)
    }
}
