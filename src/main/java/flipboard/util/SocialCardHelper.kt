package flipboard.util

import flipboard.model.FeedItem

/**
 * Texts for an item's social card.
 */
object SocialCardHelper {
    /** The text a comment on item starts with where the service shares by default: its title and link. */
    fun getDefaultShareText(item: FeedItem?): String =
            listOfNotNull(item?.title, item?.sourceURL).filter { it.isNotBlank() }.joinToString(" ")
}
