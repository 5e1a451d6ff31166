package flipboard.service

import flipboard.model.FeedItem

/**
 * Which item types the app can show, and how an item is found again.
 */
object ItemUtil {
    /** Item types the app has a view for (compared lower-cased). */
    @JvmField
    val supportedTypes: Collection<String> = setOf("post", "image", "video", "status", "album", "audio", "section",
            "sectioncover", "group", "list", "vast", "rateme")

    /** Pagebox layouts the app can draw: the hint types SectionViewAdapter makes a view for. */
    @JvmField
    val SUPPORTED_PAGEBOX_TYPES: Collection<String> = setOf("pageboxSuggestedFollows", "recommendedMagmakers",
            "pageboxCarousel", "pageboxGrid", "pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService",
            "pageboxCompleteProfile", "pageboxList")

    @JvmStatic
    fun isSupported(item: FeedItem): Boolean = item.type?.toLowerCase()?.let { supportedTypes.contains(it) } ?: false

    /** The item an activity item (a like, a flip) is about. */
    @JvmStatic
    fun getOriginalItem(item: FeedItem): FeedItem? = item.refersTo

    /** The item, or the one last handed to a screen when the section no longer has it. */
    @JvmStatic
    fun resolveItem(item: FeedItem?): FeedItem? = item ?: ItemFallbackCache.get()
}
