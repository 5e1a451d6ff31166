/*
 * Builds video-related tiles through SectionViewAdapter.getViewForItem from items parsed out of
 * JSON, binds and lays each out at 480 by 800 pixels in one FlipboardActivity, then checks which
 * view class the adapter chose, the text it shows, where its parts sit and what taps do. Each
 * "{base}" in the JSON becomes the test server's base URL, so ad clicks and usage events reach the
 * server, and await polls its records because they arrive asynchronously. The big caption tile
 * depends on a shared preference that the test sets and then removes in a finally block, so later
 * tests see the default layout.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.ServerTest
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoAdActivity
import flipboard.app.R
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.section.item.AutoPlayVideoItemView
import flipboard.gui.section.item.BigCaptionItemView
import flipboard.gui.section.item.InlineVideoItemView
import flipboard.gui.section.item.OverlayItemView
import flipboard.gui.section.item.SectionViewHolder
import flipboard.gui.section.item.VideoAdItemView
import flipboard.json.JsonSerializationWrapper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Video tiles as the section adapter builds them for an item. */
class VideoItemsTest : ServerTest() {
    /**
     * Built lazily on the first tile call and shared by every tile in a test; each tile replaces
     * the content view, and started activities are read back from this activity's shadow.
     */
    private val activity by lazy { Robolectric.buildActivity(FlipboardActivity::class.java).setup().get() }
    private val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)

    /**
     * Replaces every "{base}" before parsing, so "{base}video/t3.mp4" becomes the server's base
     * URL followed by "video/t3.mp4".
     */
    private fun item(json: String) = JsonSerializationWrapper.fromJson(json.replace("{base}", server.baseUrl()), FeedItem::class.java)

    /** The tile the adapter makes for the item, bound as its page binds it and laid out. */
    private fun tile(item: FeedItem): SectionViewHolder {
        // Uses the first area of the single-item page template's areas as the tile's area.
        val flags = SectionViewAdapter.ItemViewFlags(SectionPageTemplates.singleItem.getAreas(true)[0], false, false, 0, 1, 0)
        val holder = SectionViewAdapter.getViewForItem(LayoutInflater.from(activity), null, section, item, flags,
                View.OnClickListener { }, View.OnLongClickListener { true }, SectionViewUsageTracker())
        holder.bind(section, item)
        // Attaching the tile to the activity gives its views a window, so clicks can start
        // activities from this activity.
        activity.setContentView(holder.getView())
        // An exact measure and layout give the views real positions; without them every top and
        // bottom stays 0 and the position assertions prove nothing.
        holder.getView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        holder.getView().layout(0, 0, 480, 800)
        return holder
    }

    @Test
    fun aVastAdOpensFullScreenAndItsCallToActionTracksAndOpensTheAdvertiser() {
        // The nested vast creative supplies the media file URL, the click-through URL and the
        // click tracking URL.
        val vast = tile(item("""{"id":"ad2-item","type":"vast","title":"Sail the harbour","callToActionText":"Book now",
            "vast":{"ad":{"creatives":[{"linear":{"mediaFiles":[{"uri":"{base}video/ad2.mp4","width":640,"height":360,"type":"video/mp4"}],
            "clickThrough":"{base}web/ad2-item","clickTracking":["{base}ad/click?ad_id=ad2&via=vast"]}}]}}}"""))
        assertTrue(vast is VideoAdItemView)
        val cta = vast.getView().findViewById<TextView>(R.id.vast_call_to_action_button)!!
        assertEquals("Book now", cta.text.toString())
        cta.performClick()
        // The click is reported asynchronously, so this waits until the server has a click hit
        // whose "via" parameter is "vast".
        await { server.adHits().any { it["kind"] == "click" && it["via"] == "vast" } }
        // The same tap also opens the clickThrough URL.
        assertEquals(server.baseUrl() + "web/ad2-item", shadowOf(activity).nextStartedActivity.dataString)

        // Tapping the tile outside the button opens VideoAdActivity with the media file URL as its
        // "url" extra.
        vast.getView().performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(VideoAdActivity::class.java.name, player.component!!.className)
        assertEquals(server.baseUrl() + "video/ad2.mp4", player.getStringExtra("url"))
    }

    @Test
    fun aPlainVideoAdShowsItsTextAndATapTracksTheClickAndOpensTheSource() {
        // Unlike the first ad, this one has no vast block: its button text comes from cta_text,
        // its link from sourceURL, its tracking URL from clickValue and its video from
        // posterImage.
        val ad = tile(item("""{"id":"ad3-item","type":"vast","title":"Harbour tours","description":"Every hour","cta_text":"See times",
            "sourceURL":"{base}web/ad3-item","clickValue":"{base}ad/click?ad_id=ad3","posterImage":{"image":"{base}img/ad2.png","videoURL":"{base}video/ad3.mp4"}}"""))
        assertTrue(ad is VideoAdItemView)
        assertEquals("See times", ad.getView().findViewById<TextView>(R.id.vertical_video_call_to_action)!!.text.toString())
        // The text sits below the video from the first layout on.
        assertEquals(ad.getView().findViewById<View>(R.id.video_frame)!!.bottom, ad.getView().findViewById<View>(R.id.video_text)!!.top)
        // Tapping the text area sends the clickValue hit, whose ad_id is "ad3", and opens
        // sourceURL.
        ad.getView().findViewById<View>(R.id.video_text)!!.performClick()
        await { server.adHits().any { it["kind"] == "click" && it["ad_id"] == "ad3" } }
        assertEquals(server.baseUrl() + "web/ad3-item", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun autoplayInlineWithOverlayAndBigCaptionTiles() {
        // An item with an h264URL gets the autoplay tile; isLiked is set for the badge check
        // below.
        val autoplay = tile(item("""{"id":"t3","type":"video","isLiked":true,"title":"How a compiler reads your code","h264URL":"{base}video/t3.mp4","image":{"image":"{base}img/t3.png"}}"""))
        assertTrue(autoplay is AutoPlayVideoItemView)
        assertEquals("How a compiler reads your code", autoplay.getView().findViewById<TextView>(R.id.title)!!.text.toString())
        // Picture, title and attribution are centred together above the action bar.
        fun view(id: Int) = autoplay.getView().findViewById<View>(id)!!
        // The space above the picture must equal the space between the attribution and the action
        // bar, within 1 pixel; for example, a picture top of 100 needs a 100-pixel gap below the
        // attribution.
        assertEquals(view(R.id.video_view).top.toFloat(), (view(R.id.item_action_bar).top - view(R.id.publisher_attribution).bottom).toFloat(), 1f)
        // A liked item's action bar is led by its like badge.
        assertEquals(1, views(view(R.id.item_action_bar)) { it is AttributionBadgeView && it.visibility == View.VISIBLE }.size)

        // A customizerVideoUrl gives the inline tile; only the overlay with targetMultipageIndex 0
        // should show.
        val inline = tile(item("""{"id":"v9","type":"video","title":"Harbour at dawn","customizerVideoUrl":"{base}video/v9.mp4",
            "overlayCustomizations":[{"targetMultipageIndex":0,"text":"Sunrise cruise"},{"targetMultipageIndex":1,"text":"Second page"}]}"""))
        assertTrue(inline is InlineVideoItemView)
        val overlay = views(inline.getView()) { it is OverlayItemView }.single()
        assertEquals(listOf("Sunrise cruise"), views(overlay) { it is TextView }.map { (it as TextView).text.toString() })
        // Bound again to other items, as a reused tile is, it reports a player error once.
        fun errors() = server.usageEvents().count { it.getAsJsonObject("event_data").get("type")?.asString == "promoted_video_mediaplayer_error" }
        // Usage events pile up across tests, so errors are counted against this baseline.
        val before = errors()
        // Rebinds the same tile twice, as a recycled tile is rebound.
        for (id in listOf("v10", "v11")) inline.setItem(section, item("""{"id":"$id","type":"video","customizerVideoUrl":"{base}video/$id.mp4"}"""))
        (inline as InlineVideoItemView).videoView.onError(null, 1, 0)
        // Waits for the asynchronous report, then the exact count checks that the rebinding did
        // not add a second report.
        await { errors() > before }
        assertEquals(before + 1, errors())

        // commit writes the preference before the tile is built, so the adapter picks the big
        // caption layout.
        FlipboardManager.instance.sharedPrefs.edit().putBoolean("use_big_caption_layout", true).commit()
        try {
            val captioned = tile(item("""{"id":"p1","type":"post","title":"Lighthouse","image":{"image":"{base}img/t1.png"},
                "text":"Worth the climb","authorDisplayName":"Grace Hopper"}"""))
            assertTrue(captioned is BigCaptionItemView)
            captioned as BigCaptionItemView
            assertEquals("Worth the climb", captioned.captionView.text.toString())
            assertEquals("Grace Hopper", captioned.authorView.text.toString())
            // Above a picture that is not edge to edge, the caption header is laid out.
            assertTrue(captioned.authorView.top > captioned.captionView.top)
        } finally {
            // Runs even when an assertion fails, so later tests build tiles without the big
            // caption layout.
            FlipboardManager.instance.sharedPrefs.edit().remove("use_big_caption_layout").commit()
        }
    }
}
