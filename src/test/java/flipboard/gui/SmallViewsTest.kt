/*
 * Tests small views inside a logged-in HomeCarouselActivity that start() builds before each test.
 * Two tests make a CarouselView with createCarouselView before refreshing its section, then wait
 * until its pager holds as many pages as the section has items. The others cover the publisher
 * line of ProfileCoverView and a CarouselCardPagerAdapter card that adds and opens its section.
 * The last covers DefaultViewTransformer scaling and dimming the view behind a sheet.
 */
package flipboard.gui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.ServerTest
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeTestSupport
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.board.createCarouselView
import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The carousel, its cards, the cover of a profile and the sheet transformer. */
class SmallViewsTest : ServerTest() {
    private lateinit var activity: HomeCarouselActivity

    @Before
    fun start() {
        HomeTestSupport.logIn("ada@example.test", "lovelace")
        activity = Robolectric.buildActivity(HomeCarouselActivity::class.java,
                HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test")).setup().get()
        // Setup is only complete once the home pager adapter holds seven pages.
        await { activity.homeCarouselPagerAdapter.count == 7 }
    }

    /**
     * Builds a FeedItem from inline JSON with the app's own serializer.
     */
    private fun item(json: String) = JsonSerializationWrapper.fromJson(json, FeedItem::class.java)

    @Test
    fun favouriteCoverShowsTheSectionsStories() {
        // The cover is made before the stories arrive, as the home carousel makes it.
        val section = Section("feed/harbor-news", "feed", "Harbor News", "flipboard", null, false)
        val flipView = flipboard.flip.FlipView(activity)
        val carousel = createCarouselView(activity, flipView, section) as CarouselView
        // The refresh runs after the cover exists, so the carousel must take in items that arrive
        // later.
        Section.refresh(section, true)
        // Both conditions are needed: the items must have arrived and the pager count must equal
        // the item count.
        await { section.getItems().isNotEmpty() && carousel.viewPager.adapter!!.count == section.getItems().size }
        // Exact specs give the carousel a size before a tile is made.
        carousel.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        // instantiateItem is called directly, giving the tile for position 0.
        val tile = carousel.viewPager.adapter!!.instantiateItem(carousel.viewPager, 0) as View
        assertEquals(section.getItems()[0].getTitle(), tile.findViewById<TextView>(R.id.carousel_card_title_text_view)!!.text.toString())
    }

    @Test
    fun aCoverGivenFewerStoriesShowsThoseLeft() {
        val section = Section("topic/science", "topic", "Science", "flipboard", null, false)
        val carousel = createCarouselView(activity, flipboard.flip.FlipView(activity), section) as CarouselView
        Section.refresh(section, true)
        // More than two items are required, so cutting down to one item is a real change.
        await { section.getItems().size > 2 && carousel.viewPager.adapter!!.count == section.getItems().size }
        // Attaching the carousel to the activity's content lets it lay out and make its page
        // views.
        activity.addContentView(carousel, ViewGroup.LayoutParams(1000, 1600))
        await { carousel.viewCount == 3 }
        // As after a fetch that brings fewer stories: the pages made for the old ones are let go.
        val left = section.getItems()[1]
        // Only one item is left, so page 0 must now show that item, not the first old story.
        carousel.setItems(listOf(left))
        assertEquals(left.getTitle(), carousel.getViewAt(0).findViewById<TextView>(R.id.carousel_card_title_text_view)!!.text.toString())
    }

    @Test
    fun aCoverDropsAPublisherNamedAfterTheCdn() {
        val cover = ProfileCoverView(activity)
        // The only author link's title is a CDN-style host. The expected publisher is the item's
        // sourceDomain instead.
        cover.setCover(item("""{"id":"x","type":"post","title":"Cover story","sourceDomain":"news.example.test",
            "sectionLinks":[{"type":"author","title":"img.cdn.newsapp.example","remoteid":"a"}]}"""))
        assertEquals("news.example.test", cover.findViewById<TextView>(R.id.cover_publisher_text)!!.text.toString())
    }

    @Test
    fun carouselCardAddsItsSectionOnceAndOpensIt() {
        val config = JsonSerializationWrapper.fromJson("""{"remoteid":"topic/science","title":"Science","subhead":"Stars",
            "brick":{"imageURL":"http://127.0.0.1:1/none.png","showTitle":true}}""", ConfigSection::class.java)
        val adapter = CarouselCardPagerAdapter(activity, listOf(config))
        val page = adapter.instantiateItem(FrameLayout(activity), 0) as View
        assertEquals("Science", page.findViewById<TextView>(R.id.carousel_card_title_text_view)!!.text.toString())
        // Two taps on the same card: the section must be added once, not twice.
        page.findViewById<View>(R.id.carousel_card_image_view)!!.performClick()
        page.findViewById<View>(R.id.carousel_card_image_view)!!.performClick()
        assertEquals(1, FlipboardManager.instance.getUser().getSections().count { it.meta.remoteid == "topic/science" })
        // The tap also starts an activity to open the section.
        assertNotNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sheetTransformerShrinksAndDimsWhatIsBehindWhileTheSheetMoves() {
        val parent = BottomSheetLayout(activity)
        val behind = View(activity)
        // An offset of 300 out of 600 is halfway, which scales the view behind to 0.95 and gives
        // the parent a non-transparent background.
        DefaultViewTransformer().transformView(300f, 600f, parent, behind)
        assertEquals(0.95f, behind.scaleX, 0.001f)
        assertTrue((parent.background as ColorDrawable).color != Color.TRANSPARENT)
        // At offset 0 the view behind returns to full size and the background goes transparent.
        DefaultViewTransformer().transformView(0f, 600f, parent, behind)
        assertEquals(1f, behind.scaleX, 0.001f)
        assertEquals(Color.TRANSPARENT, (parent.background as ColorDrawable).color)
    }
}
