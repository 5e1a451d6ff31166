/*
 * Describes a user's account on an external service, with profile, subscription, cookie and link
 * data, and is serialized through JsonSerializable. The profile image URL is read from the image
 * field of profileImage, or null when no image is set.
 */
package flipboard.model

import flipboard.json.JsonSerializable

/**
 * An account from some external service.
 */
data class UserService(
    val email: String? = null,
    var name: String? = null,
    val profileURL: String? = null,
    val remoteid: String?,
    var screenname: String? = null,
    val service: String? = null,
    val userid: String? = null,
    val subscriptionLevel: String?,
    val subscriptionLevelDisplayName: String?,
    var confirmedEmail: Boolean = false,
    val createdTime: Long = 0,
    val cookies: List<Cookie>?,
    var profileImage: Image? = null,
    val profileSection: FeedSection?,
    var allowedToSubscribe: Boolean = true,
    var description: String? = null,
    val links: List<WebLink>?
) : JsonSerializable() {
    fun getProfileImageUrl(): String? {
        return profileImage?.image
    }

    /**
     * Replaces the whole profileImage with a new Image that holds only this URL, with every other
     * argument null.
     */
    fun setProfileImageUrl(url: String?) {
        profileImage = Image(url, null, null, null, null, null)
    }
}
