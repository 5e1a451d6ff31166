/*
 * Starts remote searches through the Flap network layer and wraps the user's sections, magazines
 * and accounts as searchable result items. search records the last query and type on the instance,
 * then fills in a SearchRequest for the current user and submits it; results reach the given
 * observer through the request, not as a return value. Each LocalSearchableItem constructor copies
 * display fields from one source and builds a lowercase searchText from the title alone. hasText
 * decides whether a query has any content other than blanks.
 */
package flipboard.service

import flipboard.model.Magazine
import flipboard.model.SearchResultItem
import flipboard.model.UserService
import java.util.HashSet

open class FLSearchManager {

    @JvmField
    var query: String? = null
    @JvmField
    var searchType: Flap.SearchType? = null
    @JvmField
    var localItems: List<LocalSearchableItem>? = null


    fun search(query: String?, searchType: Flap.SearchType?, observer: Flap.SearchObserver?, userId: String?) {
        this.query = query
        this.searchType = searchType
        val network = FlipboardManager.instance.getFlap()
        val user = FlipboardManager.instance.getUser()
        val request = network.SearchRequest(user)
        request.query = query
        request.searchType = searchType
        request.observer = observer
        // userId is set only when non-null, so a null leaves the request's own userId untouched.
        if (userId != null) {
            request.userId = userId
        }
        // Stamped just before submit, so the request carries the time the search began.
        request.startTime = System.currentTimeMillis()
        request.submit()
    }

    interface LocalSearchObserver {
        fun onResults(results: List<SearchResultItem>?, title: HashSet<String?>?)
    }

    open class LocalSearchableItem: SearchResultItem {
        @JvmField
        var searchText: String? = null
        constructor(section: Section) {
            remoteid = section.meta.remoteid
            title = section.getTitle()
            imageURL = section.meta.imageUrl
            val stackData = section.meta
            // The checks run in this order, so a section matching several kinds gets the first
            // one; anything not a topic, magazine or profile counts as a source.
            if (section.isTopic()) {
                feedType = SearchResultItem.FEED_TYPE_TOPIC
            } else if (section.isMagazine()) {
                feedType = SearchResultItem.FEED_TYPE_MAGAZINE
            } else if (section.isProfile()) {
                feedType = SearchResultItem.FEED_TYPE_PROFILE
            } else {
                feedType = SearchResultItem.FEED_TYPE_SOURCE
            }
            // A service's own section is described by the user's account name on that service
            if (section.meta.service == section.meta.remoteid && Section.getServiceManager().isAccountService(section.meta.service)) {
                val account = FlipboardManager.instance.getUser().getAccount(section.getService())
                if (account != null) {
                    description = account.name
                }
            }
            imageURL = stackData.imageUrl
            service = stackData.service
            val sb = StringBuilder()
            if (title != null) {
                sb.append(title)
            }
            // searchText holds only the lowercased title, or is empty when there is no title;
            // description and service do not enter it.
            searchText = sb.toString().toLowerCase()
        }

        constructor(magazine: Magazine?) {
            // A null magazine throws NullPointerException here even though the parameter type is
            // nullable.
            remoteid = magazine!!.remoteid
            title = magazine.title
            imageURL = magazine.imageURL
            description = magazine.description
            feedType = SearchResultItem.FEED_TYPE_MAGAZINE
            val sb = StringBuilder()
            if (title != null) {
                sb.append(title)
            }
            searchText = sb.toString().toLowerCase()
        }

        constructor(account: Account) {
            val userService: UserService = account.userService
            // A flipboard account uses its profile section's remoteid, which must be non-null or
            // this throws; other services use the service's own remoteid.
            if ("flipboard".equals(account.getService())) {
                remoteid = userService.profileSection!!.remoteid
            } else {
                remoteid = userService.remoteid
            }
            title = account.getName()
            description = account.userService.screenname
            imageURL = userService.getProfileImageUrl()
            feedType = SearchResultItem.FEED_TYPE_PROFILE
            val sb = StringBuilder()
            if (title != null) {
                sb.append(title)
            }
            service = userService.name
            searchText = sb.toString().toLowerCase()
        }
    }


    companion object {
        @JvmStatic
        fun hasText(query: String?): Boolean {
            // Trimming every character up to ' ' strips spaces and control characters, so "  \t"
            // gives false, " a " gives true and null gives false.
            return query != null && query.trim { it <= ' ' }.length > 0
        }
    }


}
