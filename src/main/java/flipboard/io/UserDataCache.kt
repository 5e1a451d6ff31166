package flipboard.io

import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.rx.RxBus
import rx.Observable

/**
 * The user's favourites (the sections of the home carousel): kept by the current user, changed on
 * the server, announced on [eventBus].
 */
object UserDataCache {

    sealed class UserDataCacheEvent {
        /** The favourites changed. */
        class FavoriteEvent(val sections: List<Section>) : UserDataCacheEvent()

        class BoardAddedEvent(val remoteId: String) : UserDataCacheEvent()
    }

    @JvmField
    val eventBus = RxBus<UserDataCacheEvent>()

    /** The favourites, cover stories left out. */
    @JvmStatic
    fun getCurrentFavorites(): List<Section> =
            FlipboardManager.instance.getUser().getSections().filter { it.meta.remoteid != Section.COVER_STORIES_ID }

    @JvmStatic
    fun sections(): Observable<List<Section>> = Observable.fromCallable { getCurrentFavorites() }

    @JvmStatic
    fun containsSection(section: Section): Boolean = FlipboardManager.instance.getUser().getSectionById(section.meta.remoteid) != null

    /** Reloads the favourites from the server. */
    @JvmStatic
    fun refresh() {
        FlapClient.getClient().sections()
                .compose(FlapClient.checked())
                .subscribe({ response ->
                    FlipboardManager.instance.getUser().setSectionMetas(response.sections)
                    eventBus.post(UserDataCacheEvent.FavoriteEvent(getCurrentFavorites()))
                }, { e -> android.util.Log.w("UserDataCache", "refresh failed: $e") })
    }

    /** Adds the section to the favourites; fails with MaxFavoritesReachedException when full. */
    @JvmStatic
    fun addSection(section: Section, navFrom: String): Observable<Any> {
        val meta = section.meta
        return FlapClient.getClient().addSection(meta.remoteid, meta.title, meta.service, meta.feedType)
                .compose(FlapClient.checked())
                .map { response ->
                    FlipboardManager.instance.getUser().addSection(response.getSection() ?: section)
                    response as Any
                }
                // Announced once the caller's doOnNext has seen the added section.
                .doOnCompleted { eventBus.post(UserDataCacheEvent.FavoriteEvent(getCurrentFavorites())) }
    }

    @JvmStatic
    fun removeSections(sections: List<Section>, navFrom: String): Observable<FlipboardBaseResponse> {
        return FlapClient.getClient().removeSections(sections.map { it.meta.remoteid })
                .doOnNext { response ->
                    if (response.success) {
                        val user = FlipboardManager.instance.getUser()
                        sections.forEach { user.removeSection(it) }
                        eventBus.post(UserDataCacheEvent.FavoriteEvent(getCurrentFavorites()))
                    }
                }
    }
}
