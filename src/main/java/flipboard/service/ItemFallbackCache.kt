package flipboard.service

import flipboard.model.FeedItem

/**
 * Holds the item last handed to a screen by id, for when the screen can't find it in its section.
 */
object ItemFallbackCache {
    @Volatile
    private var item: FeedItem? = null

    @JvmStatic
    fun put(item: FeedItem) {
        this.item = item
    }

    @JvmStatic
    fun get(): FeedItem? = item

    @JvmStatic
    fun clear() {
        item = null
    }
}
