package flipboard.service

import retrofit2.http.GET
import retrofit2.http.Query
import rx.Observable

/**
 * The ad server's API (base: global pref `adserver_baseurl`): the ads of a section's page.
 */
interface FlintNetwork {
    @GET("request")
    fun request(@Query("section_id") sectionId: String, @Query("page_index") pageIndex: Int): Observable<Map<String, Any>>
}
