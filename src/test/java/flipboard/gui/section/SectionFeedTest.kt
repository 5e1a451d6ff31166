package flipboard.gui.section

import android.content.Intent
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import flipboard.ServerTest
import flipboard.activities.ComposeActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SectionActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.activities.VideoAdActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AutoPlayVideoItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.io.SectionDataCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A section's items paged by templates, flipped, loaded further, with ads, saved and restored. */
class SectionFeedTest : ServerTest() {

    /** The server hands each ad out once per section, so each test starts from its seed. */
    @After
    fun freshServer() = stopServer()

    private fun ids(presenter: SectionViewPresenter) =
            presenter.paginator.groups.filter { it.type == Group.Type.REGULAR }.map { group -> group.items.map { it.id } }

    @Test
    fun itemsArePagedFlippedLoadedFurtherWithAnAdAndRestored() {
        logOutSettled() // items counted as seen by earlier tests would be skipped
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        // As the home carousel builds it: the favourite cover first, the session starting past it.
        val (activity, presenter) = showSection(section, Grouper.createFavoriteCoverGroup(), "home_carousel")

        // The first page of the feed (8 items) and the next (2) are fetched; one page is laid out before entering.
        await { section.isAtEnd() && ids(presenter).isNotEmpty() }
        assertEquals(10, section.items.size)
        assertEquals(listOf(listOf("t1")), ids(presenter))
        // The adapter follows the groups once their change (the placeholder leaving at the end) is posted.
        await { presenter.paginator.groups.size == presenter.adapter!!.count }

        // Flipping past the cover enters the section: pages are laid out ahead and the native ad
        // is placed among them, at least three items after the page read.
        presenter.flipView.setCurrentItem(1, false)
        await { presenter.paginator.ungroupedItems.any { it.id == "ad1-item" } }
        presenter.flipView.setCurrentItem(3, false) // past the video ad's page too
        await { ids(presenter).flatten().contains("ad1-item") }
        assertEquals(listOf("t1", "t2", "t3", "t4", "ad1-item"), ids(presenter).flatten().take(5))
        // The page holding the ad, once on screen, reports the ad's display.
        presenter.flipView.setCurrentItem(presenter.paginator.groups.indexOfFirst { group -> group.items.any { it.id == "ad1-item" } }, false)
        await { server.adHits().any { it["kind"] == "metric" && it["name"] == "display" && it["ad_id"] == "ad1" } }
        presenter.flipView.setCurrentItem(2, false)

        // The pages come back in a new presenter from the saved state.
        val saved = presenter.saveState()!!
        presenter.destroy()
        val restored = SectionViewPresenter("home_carousel", true, section, null, false, false, true, Grouper.createFavoriteCoverGroup()) { activity }
        restored.initialize(saved)
        await { ids(restored).isNotEmpty() }
        assertEquals(ids(presenter), ids(restored))
        assertEquals(2, restored.flipView.currentItem)
        restored.destroy() // a page laid out later would count these items as seen for the next test
    }

    /** Technology opened fresh in its section screen, as search, the drawer or a link opens it. */
    private fun technologyScreen(): Pair<SectionActivity, FlipView> {
        logOutSettled()
        val intent = ActivityUtil.getSectionIntent(RuntimeEnvironment.getApplication(), "topic/technology", "search")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        return Pair(activity, views(activity.window.decorView) { it is FlipView }.single() as FlipView)
    }

    /** Flips on until the page shows a view that passes the test, and returns that view. */
    private fun flipTo(flipView: FlipView, test: (View) -> Boolean): View {
        var page = 0
        await { flipView.currentView != null }
        while (views(flipView.currentView!!, test).isEmpty()) {
            page++
            await { flipView.adapter.count > page }
            flipView.setCurrentItem(page, false)
        }
        return views(flipView.currentView!!, test).single()
    }

    @Test
    fun theVideoAdIsPlacedShownAndPlayedWithItsTracking() {
        val (activity, flipView) = technologyScreen()
        // The ad comes before its page is laid out; it is placed once that page exists.
        val adView = flipTo(flipView) { it is AdItemView } as AdItemView
        fun hit(kind: String, event: String? = null) = server.adHits().any { it["kind"] == kind && it["ad_id"] == "ad2" && it["event"] == event }
        await({ server.adHits() }) { hit("impression") && hit("vast", "impression") }

        // The page shows the ad's picture and title; a tap plays its video, records the click, and the player reports the quartiles.
        assertTrue(views(adView) { it is TextView && it.text.toString() == "Sail the harbour" }.isNotEmpty())
        assertTrue(views(adView) { it is ImageView && it.visibility == View.VISIBLE }.isNotEmpty())
        adView.performClick()
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(server.baseUrl() + "video/ad2.mp4", player.getStringExtra("url"))
        // The player finds the ad's item: its call-to-action shows, its VAST events are sent, and it closes at the end.
        val playerScreen = Robolectric.buildActivity(VideoAdActivity::class.java, player).setup()
        val video = playerScreen.get()
        video.onPrepared(MediaPlayer())
        val cta = video.findViewById<TextView>(R.id.cta_button)!!
        assertEquals("Book now", cta.text.toString())
        assertTrue(cta.isShown)
        video.onCompletion(null)
        assertTrue(video.isFinishing)
        playerScreen.pause().stop().destroy() // as the system closes a finished screen
        val vastEvents = listOf("q0", "q25", "q50", "q75", "q100", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete")
        await({ server.adHits() }) { hit("click") && vastEvents.all { hit("vast", it) } }
    }

    @Test
    fun aSectionTileOpensItsSection() {
        val (activity, flipView) = technologyScreen()
        flipTo(flipView) { it is SectionLinkItemView }.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("topic/science", opened.getStringExtra("sid"))
    }

    @Test
    fun theItemsAfterAGroupItemFollowItsPage() {
        logOutSettled()
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        val (_, presenter) = showSection(section, Grouper.createFavoriteCoverGroup(), "home_carousel")
        for (page in 1..12) {
            if ("t10" in ids(presenter).flatten()) break
            await({ ids(presenter) }) { presenter.adapter!!.count > page }
            presenter.flipView.setCurrentItem(page, false)
        }
        assertEquals(listOf("t5a", "t6", "t7", "t8", "t9", "t10"), ids(presenter).flatten().filter { it == "t5a" || it.matches(Regex("t([6-9]|10)")) })
        presenter.destroy()
    }

    @Test
    fun theSessionAfterComingBackCountsTheItemsShownInIt() {
        logOutSettled() // items counted as seen by earlier tests would be skipped
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        // No header group: the session starts with the presenter.
        val (activity, presenter) = showSection(section)
        await { views(presenter.flipView) { it is AutoPlayVideoItemView }.isNotEmpty() }
        val video = views(presenter.flipView) { it is AutoPlayVideoItemView }.first() as AutoPlayVideoItemView

        // The app goes to the background and back; in the new session the video is shown.
        presenter.trackSectionExit("background")
        presenter.trackSectionEnter()
        video.onPageSelected(false)
        presenter.trackSectionExit("background")

        fun viewed() = server.usageEvents().map { it.getAsJsonObject("event_data") }
                .filter { it.get("nav_from")?.asString == "background" && it.has("number_items") }
        await({ server.usageEvents().takeLast(6).map { it.get("event_action").asString + " " + it.get("event_data") } }) { viewed().isNotEmpty() }
        assertEquals(1, viewed().single().get("number_items").asInt)
        presenter.destroy()
    }

    @Test
    fun theToolbarMenuComposesSharesSyncsOpensDensityAndSearchAndScrollsToTop() {
        logOutSettled() // items counted as seen by earlier tests would be skipped
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        val (activity, presenter) = showSection(section)
        await { presenter.adapter!!.count > 2 }
        presenter.flipView.setCurrentItem(2, false)
        val menu = (views(presenter.flipView.currentView!!) { it is FLToolbar }.single() as FLToolbar).menu
        fun tap(id: Int) = assertTrue(menu.performIdentifierAction(id, 0))
        fun started(): Intent {
            await { shadowOf(activity).peekNextStartedActivity() != null }
            return shadowOf(activity).nextStartedActivity
        }

        tap(R.id.menu_section_compose)
        val compose = started()
        assertEquals(ComposeActivity::class.java.name, compose.component!!.className)
        assertEquals("topic/technology", compose.getStringExtra("sid"))
        tap(R.id.column_settings)
        val density = started()
        assertEquals(SettingsDensityActivity::class.java.name, density.component!!.className)
        assertEquals("topic/technology", density.getStringExtra("sid"))
        tap(R.id.menu_search)
        assertEquals(SearchTabletActivity::class.java.name, started().component!!.className)
        // Sharing asks the server for the section's links and shares the short one.
        tap(R.id.menu_item_share)
        val shared = started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(server.baseUrl() + "s/" + Integer.toHexString("topic/technology".hashCode()), shared.getStringExtra(Intent.EXTRA_TEXT))

        // Syncing fetches the section's first page again and keeps its items on disk.
        assertNull(SectionDataCache.load("topic/technology"))
        tap(R.id.menu_section_sync)
        await { SectionDataCache.load("topic/technology") != null }
        assertEquals((1..8).map { "t$it" }, SectionDataCache.load("topic/technology")!!.map { it.id }.take(8))
        // The refetched items are laid out again (they are not taken as seen).
        await({ presenter.paginator.groups.map { it.type } }) { !section.fetching.get() && ids(presenter).isNotEmpty() }

        tap(R.id.menu_section_scroll_to_top)
        assertEquals(0, presenter.flipView.currentItem)
        presenter.destroy()
    }

    @Test
    fun composeFromTheToolbarPostsIntoTheSectionsFeed() {
        logIn("grace@example.test", "cobol")
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        FlipboardManager.instance.getUser().addSection(section)
        val (activity, presenter) = showSection(section)
        await { presenter.adapter!!.count > 2 }
        presenter.flipView.setCurrentItem(2, false)
        val menu = (views(presenter.flipView.currentView!!) { it is FLToolbar }.single() as FLToolbar).menu
        assertTrue(menu.performIdentifierAction(R.id.menu_section_compose, 0))
        await { shadowOf(activity).peekNextStartedActivity() != null }
        val compose = Robolectric.buildActivity(ComposeActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        (compose.supportFragmentManager.findFragmentByTag("compose")!!.view as EditText).setText("Notes from the lab")

        compose.send(null)
        await { compose.isFinishing }
        await({ section.items.map { it.text } }) { section.items.firstOrNull()?.text == "Notes from the lab" }
        await { presenter.paginator.groups.any { group -> group.items.any { it.text == "Notes from the lab" } } }
        presenter.destroy()
        FlipboardManager.logOutUser()
    }

    @Test
    fun theScrubberFlipsToThePageDraggedToAndItsLabelsToTheEnds() {
        logOutSettled() // items counted as seen by earlier tests would be skipped
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        // The whole feed is at hand, and the ads come, before the section is first laid out:
        // the full-page ad waits for a page to go after.
        Section.refresh(section, false)
        await { section.items.size == 8 }
        Section.fetchMore(section, false)
        await { section.isAtEnd() }
        val presenter = SectionViewPresenter("layout", true, section, null, false, false, true, null) { activity }
        presenter.initialize(null)
        await { presenter.paginator.ungroupedItems.any { it.id == "ad1-item" } }
        activity.setContentView(presenter.contentView)
        val scrubber = presenter.scrubber!!
        val seekBar = views(scrubber) { it is SeekBar }.single() as SeekBar
        await { presenter.adapter!!.count > 2 && seekBar.width > 0 }
        val last = presenter.adapter!!.count - 1
        fun label(text: String) = views(scrubber) { it is TextView && it.text.toString() == text }.single()

        label("${last + 1}").performClick()
        assertEquals(last, presenter.flipView.currentItem)
        assertEquals(last, seekBar.progress) // the bar follows each flip
        // The bar follows the pages laid out since; a finger lifted over the second page's place flips there.
        assertEquals(presenter.adapter!!.count - 1, seekBar.max)
        val x = seekBar.paddingLeft + (seekBar.width - seekBar.paddingLeft - seekBar.paddingRight) / seekBar.max.toFloat()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            seekBar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, seekBar.height / 2f, 0))
        }
        assertEquals(1, presenter.flipView.currentItem)
        label("1").performClick()
        assertEquals(0, presenter.flipView.currentItem)
        presenter.destroy()
    }
}
