/*
 * Wraps the content server's HTTP API as a Retrofit interface that returns RxJava 1 Observables,
 * together with the answer models that JSON replies are parsed into. getClient builds that
 * interface lazily from the base URL pref and rebuilds it when the pref changes. Every request
 * goes through the SESSION interceptor, which appends a user's id and token as query parameters.
 * Callers add checked() or map resultOrError() onto a call, so an answer with success false ends
 * the stream in onError instead of reaching onNext. The helpers at the end chain these steps for a
 * section refresh and for share or invite links.
 */
package flipboard.service

import android.app.Activity
import android.util.Pair
import flipboard.io.NetworkManager
import flipboard.json.JsonConverter
import flipboard.model.BoardsResponse
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.Magazine
import flipboard.model.SearchResultItem
import flipboard.model.SectionListResult
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.UserInfo
import flipboard.model.flapresponse.FlipboardBaseResponse
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Tag
import rx.Observable
import rx.functions.Func1

/**
 * Retrofit client of the content API (Flap). The base URL is the global pref `flap_baseurl`;
 * once a user is logged in every call carries its `userid` and `token`.
 */
object FlapClient {

    /** An answer the server marked as failed (`success: false`). */
    open class FlapException(val errorCode: Int, message: String?) : Exception(message)

    /**
     * Common envelope: every answer type below extends it, which lets checked() read success,
     * errorcode and errormessage from any of them.
     */
    open class FlapResponse {
        /**
         * Left at its default of false, the answer counts as failed in checked() and
         * resultOrError().
         */
        @JvmField var success: Boolean = false
        @JvmField var errorcode: Int = 0
        @JvmField var errormessage: String? = null
    }

    /**
     * The payload sits in result; resultOrError unwraps it and treats a null result the same as a
     * failed answer.
     */
    class ResultResponse<T> : FlapResponse() {
        @JvmField var result: T? = null
    }

    /**
     * Answer of both login and createAccount, so either path yields the userid and token that
     * SESSION later appends to calls once a User holds them.
     */
    class LoginResponse : FlapResponse() {
        @JvmField var userid: String? = null
        @JvmField var token: String? = null
        @JvmField var result: UserInfo? = null
    }

    class SectionsResponse : FlapResponse() {
        @JvmField var sections: MutableList<TocSection>? = null
    }

    /** Answer of `boards/create` and `sections/add`. */
    class SectionResponse : FlapResponse() {
        /**
         * Kept private: callers get it through getSection, which wraps it in a new Section on
         * every call and gives null when the answer had none.
         */
        private var section: TocSection? = null
        /** The user's new magazine, when the section is one. */
        @JvmField var magazine: Magazine? = null

        fun getSection(): Section? = section?.let { Section(it) }
    }

    class FeedResponse : FlapResponse() {
        @JvmField var section: TocSection? = null
        @JvmField var items: MutableList<FeedItem>? = null
        /**
         * feed accepts a pageKey query, and refreshSection sends null there to start from the top.
         */
        @JvmField var pageKey: String? = null
        @JvmField var contributors: MutableList<Commentary>? = null
        @JvmField var sidebarGroups: MutableList<SidebarGroup>? = null
    }

    class TopicsResponse : FlapResponse() {
        @JvmField var topics: List<TopicInfo>? = null
    }

    /** Answer of `magazines/resetCover`: the cover image now shown. */
    class CoverResponse : FlapResponse() {
        /**
         * Both keys and values are nullable, so a reader must handle a null entry.
         */
        @JvmField var result: Map<String?, String?>? = null
    }

    class SearchResponse : FlapResponse() {
        @JvmField var results: List<SearchResultItem>? = null
    }

    /**
     * Filled differently per endpoint: the helpers at the end read url and shortURL from
     * shareUrls, and url and token from inviteUrl.
     */
    class UrlResponse : FlapResponse() {
        @JvmField var url: String? = null
        @JvmField var token: String? = null
        @JvmField var shortURL: String? = null
    }

    interface FlapNetwork {
        @FormUrlEncoded
        @POST("login")
        fun login(@Field("email") email: String, @Field("password") password: String): Observable<LoginResponse>

        @FormUrlEncoded
        @POST("createAccount")
        fun createAccount(@Field("email") email: String, @Field("password") password: String,
                          @Field("username") username: String?, @Field("realName") realName: String?): Observable<LoginResponse>

        /** Sent with the session of [user], the one signing out, whoever is the user when it runs. */
        @POST("logout")
        fun logout(@Tag user: User): Observable<FlapResponse>

        @FormUrlEncoded
        @POST("updateUserInfo")
        fun updateUserInfo(@Field("realName") realName: String, @Field("image") image: String,
                           @Field("username") username: String): Observable<ResultResponse<UserInfo>>

        @GET("userInfo")
        fun userInfo(): Observable<ResultResponse<UserInfo>>

        @GET("sections")
        fun sections(): Observable<SectionsResponse>

        /**
         * title, service and feedType may be null, and each null one is omitted from the form
         * body.
         */
        @FormUrlEncoded
        @POST("sections/add")
        fun addSection(@Field("remoteid") remoteid: String, @Field("title") title: String?,
                       @Field("service") service: String?, @Field("feedType") feedType: String?): Observable<SectionResponse>

        @FormUrlEncoded
        @POST("sections/remove")
        fun removeSections(@Field("remoteid") remoteids: List<String>): Observable<FlipboardBaseResponse>

        /**
         * A null pageKey or limit drops that parameter, so feed(id, null, null) asks with the
         * section id alone.
         */
        @GET("feed")
        fun feed(@Query("sectionid") sectionId: String, @Query("pageKey") pageKey: String?,
                 @Query("limit") limit: Int?): Observable<FeedResponse>

        /**
         * mentions is repeated once per element; with an empty list no mentions field is sent.
         */
        @FormUrlEncoded
        @POST("comment")
        fun comment(@Field("socialId") socialId: String, @Field("text") text: String,
                    @Field("mentions") mentions: List<String>): Observable<FlapObjectResult>

        /** A post of the user's own, stored as a new item of the section. */
        @FormUrlEncoded
        @POST("post")
        fun post(@Field("sectionid") sectionId: String, @Field("text") text: String): Observable<FlapObjectResult>

        @FormUrlEncoded
        @POST("like")
        fun like(@Field("socialId") socialId: String, @Field("like") like: Boolean): Observable<FlapResponse>

        @FormUrlEncoded
        @POST("mute")
        fun mute(@Field("domain") domain: String): Observable<FlapResponse>

        @FormUrlEncoded
        @POST("unmute")
        fun unmute(@Field("domain") domain: String): Observable<FlapResponse>

        @FormUrlEncoded
        @POST("negativePreferences")
        fun negativePreferences(@Field("type") type: String, @Field("value") value: String?, @Field("sectionid") sectionId: String,
                                @Field("timestamp") timestamp: Long, @Field("undo") undo: Boolean): Observable<FlapResponse>

        /**
         * socialId and url are nullable, and whichever is null is omitted, so the item can be
         * named by either one.
         */
        @FormUrlEncoded
        @POST("flagItem")
        fun flagItem(@Field("socialId") socialId: String?, @Field("sectionid") sectionId: String,
                     @Field("url") url: String?, @Field("type") type: String): Observable<FlapResponse>

        @FormUrlEncoded
        @POST("boards/create")
        fun createBoard(@Field("title") title: String, @Field("topicId") topicId: String,
                        @Field("topicIds") topicIds: List<String>): Observable<SectionResponse>

        @GET("boards/info")
        fun getBoardInfo(@Query("boardId") boardId: String?): Observable<BoardsResponse>

        /**
         * Posts to the same path as updateBoardRemoveExclusion; the only difference between the
         * two is the extra undo field.
         */
        @FormUrlEncoded
        @POST("boards/exclude")
        fun updateBoardAddExclusion(@Field("boardId") boardId: String?, @Field("sectionLinkId") sectionLinkId: String,
                                    @Field("version") version: Int): Observable<BoardsResponse>

        /** Takes the board's exclusion of the section back (undo is true). */
        @FormUrlEncoded
        @POST("boards/exclude")
        fun updateBoardRemoveExclusion(@Field("boardId") boardId: String?, @Field("sectionLinkId") sectionLinkId: String,
                                       @Field("version") version: Int, @Field("undo") undo: Boolean): Observable<BoardsResponse>

        @FormUrlEncoded
        @POST("boards/update")
        fun updateBoardTitleAndDescription(@Field("boardId") boardId: String?, @Field("title") title: String,
                                           @Field("description") description: String, @Field("version") version: Int): Observable<FlipboardBaseResponse>

        @FormUrlEncoded
        @POST("boards/delete")
        fun deleteBoard(@Field("boardId") boardId: String?): Observable<FlipboardBaseResponse>

        @FormUrlEncoded
        @POST("magazines/create")
        fun createMagazine(@Field("title") title: String, @Field("contributorsCanInvite") contributorsCanInvite: Boolean): Observable<SectionResponse>

        @FormUrlEncoded
        @POST("magazines/update")
        fun updateMagazine(@Field("target") target: String?, @Field("visibility") visibilityKey: String?, @Field("title") title: String,
                           @Field("description") description: String?, @Field("contributorsCanInvite") contributorsCanInvite: Boolean): Observable<FlipboardBaseResponse>

        @FormUrlEncoded
        @POST("magazines/acceptInvite")
        fun acceptInviteToContribute(@Field("target") magazineTarget: String, @Field("inviteToken") inviteToken: String): Observable<FlapResponse>

        /** A new caption (text) of an item in the magazine. */
        @FormUrlEncoded
        @POST("magazines/editItem")
        fun editMagazineItem(@Field("target") target: String?, @Field("id") itemId: String?, @Field("text") text: String): Observable<FlapResponse>

        @FormUrlEncoded
        @POST("magazines/resetCover")
        fun resetMagazineCover(@Field("target") target: String?): Observable<CoverResponse>

        @FormUrlEncoded
        @POST("magazines/delete")
        fun deleteMagazine(@Field("target") target: String?): Observable<FlipboardBaseResponse>

        @GET("magazines/inviteUrl")
        fun inviteUrl(@Query("remoteid") remoteid: String): Observable<UrlResponse>

        /**
         * With a null feedType no type parameter is sent.
         */
        @GET("search")
        fun search(@Query("q") query: String, @Query("type") feedType: String?): Observable<SearchResponse>

        /** The topics a board can be made of. */
        @GET("topics")
        fun topics(): Observable<TopicsResponse>

        /** A page of a service's section list (the content drawer); pageKey names a folder or a next page. */
        @GET("sectionList")
        fun sectionList(@Query("service") service: String?, @Query("pageKey") pageKey: String?): Observable<SectionListResult>

        @GET("shareUrls")
        fun shareUrls(@Query("sectionid") sectionId: String?): Observable<UrlResponse>
    }

    /** Adds the session of the current user (or of the call's tagged user) to every call. */
    private val SESSION = Interceptor { chain ->
        val user = chain.request().tag(User::class.java) ?: FlipboardManager.instance.getUser()
        // A User attached with @Tag, as logout does, wins over the current user, so its session is
        // used even after the current user has changed.
        val token = user.token
        // Without a token nothing is added, and the request goes out unchanged.
        if (token == null) {
            chain.proceed(chain.request())
        } else {
            // The session always goes in the URL query, for POSTs too, so form bodies stay
            // untouched; for example, feed?sectionid=x becomes
            // feed?sectionid=x&userid=<uid>&token=<token>.
            val url = chain.request().url().newBuilder()
                    .addQueryParameter("userid", user.uid)
                    .addQueryParameter("token", token)
                    .build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }
    }

    /**
     * Cached interface and the base URL it was built for; getClient reads and writes both only
     * while holding its lock.
     */
    private var network: FlapNetwork? = null
    private var networkBaseUrl: String? = null

    /** The content server, from the global pref `flap_baseurl`, ending with "/". */
    @JvmStatic
    fun baseUrl(): String {
        // If the pref is missing this throws, so getClient and every buildUrl call for a relative
        // path fail before any request is made.
        val url = FlipboardManager.instance.sharedPrefs.getString("flap_baseurl", null)
                ?: throw IllegalStateException("pref flap_baseurl is not set")
        // Retrofit rejects a base URL that does not end in "/", so "api/v1" becomes "api/v1/", and
        // an existing slash is not doubled.
        return if (url.endsWith("/")) url else "$url/"
    }

    /**
     * newBuilder keeps the shared client's connection pool and dispatcher but adds SESSION. As an
     * application interceptor, SESSION runs once per call, before any redirects.
     */
    @JvmStatic
    fun httpClient(): OkHttpClient = NetworkManager.getHttpClient().newBuilder().addInterceptor(SESSION).build()

    /** The API, rebuilt when the base URL pref changes. */
    @JvmStatic
    @Synchronized
    fun getClient(): FlapNetwork {
        // The pref is read on every call, so a changed base URL takes effect at the next getClient
        // without a restart.
        val base = baseUrl()
        var current = network
        // Built on first use, or when the base string differs from the one the cached instance
        // used; an equal string keeps the cached instance.
        if (current == null || base != networkBaseUrl) {
            current = Retrofit.Builder()
                    .baseUrl(base)
                    .client(httpClient())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(JsonConverter())
                    .build()
                    .create(FlapNetwork::class.java)
            // Both fields are updated together under the lock, so the cached interface always
            // matches the URL recorded next to it.
            network = current
            networkBaseUrl = base
        }
        return current!!
    }

    /** Fails the stream with the server's message when the answer is not a success. */
    @JvmStatic
    fun <T : FlapResponse> checked(): Observable.Transformer<T, T> = Observable.Transformer { o ->
        o.map { response ->
            if (!response.success) {
                // Throwing inside map makes RxJava end the stream with onError. Code 105 gets its
                // own exception type, and every other failure becomes a FlapException that carries
                // the server's code.
                throw if (response.errorcode == 105) MaxFavoritesReachedException(response.errormessage)
                else FlapException(response.errorcode, response.errormessage)
            }
            // A successful answer passes through unchanged, keeping its concrete type T for the
            // next operator.
            response
        }
    }

    /** The `result` of a successful answer. */
    @JvmStatic
    fun <T> resultOrError(): Func1<ResultResponse<T>, T> = Func1 { response ->
        if (!response.success || response.result == null) {
            // A missing result fails even when success is true; for example, {success: true} with
            // no result throws FlapException(0, null) if the fields keep their defaults.
            throw FlapException(response.errorcode, response.errormessage)
        }
        response.result
    }

    /** Fetches the section from the top; its items are replaced by the answer's. */
    @JvmStatic
    fun refreshSection(section: Section): Observable<FeedResponse> {
        // The id sent is section.meta.remoteid, with no page key or limit. Because doOnNext
        // follows checked(), setItems runs only for successful answers, before subscribers receive
        // the response.
        return getClient().feed(section.meta.remoteid, null, null)
                .compose(checked())
                .doOnNext { section.setItems(it, true) }
    }

    /** (section page URL, short URL) of a section. */
    @JvmStatic
    fun getSectionShareUrls(activity: Activity, remoteid: String?, title: String?, imageUrl: String?, showProgress: Boolean): Observable<Pair<String?, String?>> {
        // checked() runs before map, so a failed answer errors instead of yielding a pair of
        // nulls; a successful answer without url or shortURL still gives nulls in the pair.
        return getClient().shareUrls(remoteid).compose(checked()).map { Pair(it.url, it.shortURL) }
    }

    /** (invite URL, invite token) of a magazine. */
    @JvmStatic
    fun getInviteUrl(activity: Activity, remoteid: String, title: String, imageUrl: String?, showProgress: Boolean): Observable<Pair<String?, String?>> {
        // Same chain as getSectionShareUrls, except that the second element of the pair is the
        // invite token, not a short URL.
        return getClient().inviteUrl(remoteid).compose(checked()).map { Pair(it.url, it.token) }
    }
}
