/*
 * Each request subscribes on the io scheduler with no observeOn here, so observer callbacks run
 * off the main thread. SearchRequest is filled in field by field and then submitted; user info and
 * section lists are single calls. Server answers with success false and thrown errors both end in
 * notifyFailure.
 */
package flipboard.service

import flipboard.model.ConfigService
import flipboard.model.SearchResultItem
import flipboard.model.SectionListResult
import flipboard.model.UserInfo
import rx.Subscriber
import rx.schedulers.Schedulers

/**
 * The callback-style request layer over [FlapClient]: search and account requests whose answers
 * reach an observer on a background thread.
 */
class Flap {

    /** What a search looks for; [feedType] filters the results on the server (null = all). */
    enum class SearchType(val feedType: String?) {
        ALL(null), TOPIC(SearchResultItem.FEED_TYPE_TOPIC), MAGAZINE(SearchResultItem.FEED_TYPE_MAGAZINE),
        PROFILE(SearchResultItem.FEED_TYPE_PROFILE), SOURCE(SearchResultItem.FEED_TYPE_SOURCE)
    }

    /**
     * Gets back the query string actually sent, with its results or error message.
     */
    interface SearchObserver {
        fun notifySuccess(query: String, results: List<SearchResultItem>)
        fun notifyFailure(query: String, message: String?)
    }

    interface TypedResultObserver<T> {
        fun notifySuccess(result: T?)
        fun notifyFailure(errorMessage: String?)
    }

    /** Hears a page of a section list: a [SectionListResult], or why it failed. */
    interface SectionListObserver {
        /**
         * result is typed Any; loadSectionList passes the SectionListResult itself.
         */
        fun notifySuccess(result: Any)
        fun notifyFailure(message: String?)
    }

    /**
     * responseErrorCode is the server's errorcode, or -1 when the request threw.
     */
    abstract class AccountRequestObserver {
        abstract fun notifySuccess(userInfo: UserInfo)
        abstract fun notifyFailure(responseErrorCode: Int, msg: String)
    }

    /**
     * Inner class, so it needs a Flap instance; set query, searchType and observer before calling
     * submit.
     */
    inner class SearchRequest(private val user: User) {
        var query: String? = null
        var searchType: SearchType? = null
        var observer: SearchObserver? = null
        var userId: String? = user.uid
        var startTime: Long = 0

        fun submit() {
            // A null query is sent as an empty string, and that same string goes back to the
            // observer.
            val q = query ?: ""
            // A null searchType also sends a null feed type, as ALL does.
            FlapClient.getClient().search(q, searchType?.feedType)
                    .compose(FlapClient.checked())
                    .subscribeOn(Schedulers.io())
                    .subscribe(object : Subscriber<FlapClient.SearchResponse>() {
                        override fun onNext(response: FlapClient.SearchResponse) {
                            // Missing results reach the observer as an empty list, never null.
                            observer?.notifySuccess(q, response.results ?: emptyList())
                        }

                        override fun onError(e: Throwable) {
                            observer?.notifyFailure(q, e.message)
                        }

                        override fun onCompleted() {}
                    })
        }
    }

    /** Fetches the user's account details (services, magazines). */
    fun requestUserInfo(user: User, observer: AccountRequestObserver) {
        FlapClient.getClient().userInfo()
                .subscribeOn(Schedulers.io())
                .subscribe(object : Subscriber<FlapClient.ResultResponse<UserInfo>>() {
                    override fun onNext(response: FlapClient.ResultResponse<UserInfo>) {
                        val info = response.result
                        // Success needs a result and the same user still current; a successful
                        // answer with a null result or another current user calls neither
                        // callback.
                        if (response.success && info != null && user == FlipboardManager.instance.getUser()) {
                            observer.notifySuccess(info)
                        } else if (!response.success) {
                            // A null errormessage becomes an empty string, since notifyFailure
                            // takes a non-null String.
                            observer.notifyFailure(response.errorcode, response.errormessage ?: "")
                        }
                    }

                    override fun onError(e: Throwable) {
                        // A thrown error reports -1; the message falls back to toString when null.
                        observer.notifyFailure(-1, e.message ?: e.toString())
                    }

                    override fun onCompleted() {}
                })
    }

    /** Loads the page [pageKey] (a folder's key or a next-page key) of the service's section list. */
    fun loadSectionList(user: User, service: ConfigService?, pageKey: String?, observer: SectionListObserver) {
        // A null service sends a null service id.
        FlapClient.getClient().sectionList(service?.id, pageKey)
                .subscribeOn(Schedulers.io())
                .subscribe(object : Subscriber<SectionListResult>() {
                    override fun onNext(result: SectionListResult) {
                        // On success the whole result goes to the observer; on failure only its
                        // errormessage, which may be null.
                        if (result.success) {
                            observer.notifySuccess(result)
                        } else {
                            observer.notifyFailure(result.errormessage)
                        }
                    }

                    override fun onError(e: Throwable) {
                        observer.notifyFailure(e.message ?: e.toString())
                    }

                    override fun onCompleted() {}
                })
    }
}
