package flipboard.gui.board

import android.os.Bundle
import flipboard.ServerTest
import flipboard.activities.SettingsActivity
import flipboard.gui.board.HomeTestSupport.await
import flipboard.io.UserDataCache
import flipboard.model.TopicInfo
import flipboard.util.OnboardingTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class HomeCarouselActivityTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() = HomeTestSupport.logIn("ada@example.test", "lovelace")

    @After
    fun freshServer() = stopServer()

    private fun start(action: HomeCarouselActivity.Action?, state: Bundle? = null): ActivityController<HomeCarouselActivity> {
        val intent = HomeCarouselActivity.createIntent(app, "test", action)
        val builder = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent)
        val controller = if (state == null) builder.setup() else builder.setup(state)
        // profile, cover stories, the four favourites, the board creator
        await { controller.get().homeCarouselPagerAdapter.count == 7 }
        return controller
    }

    @Test
    fun pagesFollowTheNavActionBackAndTheHeader() {
        val activity = start(HomeCarouselActivity.Action.ShowSection("magazine/m1")).get()
        assertEquals("magazine/m1", activity.currentSection()!!.meta.remoteid)
        val pages = activity.homeCarouselPagerAdapter.pages
        assertTrue(pages.first() is CarouselPage.ProfileCarouselPage && pages.last() is CarouselPage.CreatorCarouselPage)
        assertEquals(listOf("auth/flipboard/coverstories", "topic/technology", "magazine/m1", "board/b1", "feed/harbor-news"),
                pages.mapNotNull { (it as? CarouselPage.SectionCarouselPage)?.section?.meta?.remoteid })

        // back returns to cover stories, then leaves the activity to the system
        activity.onBackPressed()
        assertEquals(COVER_STORIES_PAGE_POSITION, activity.viewPager.currentItem)

        activity.headerView.avatarContainer.performClick()
        assertEquals(PROFILE_PAGE_POSITION, activity.viewPager.currentItem)
        activity.headerView.logoView.performClick()
        assertEquals(COVER_STORIES_PAGE_POSITION, activity.viewPager.currentItem)
        activity.headerView.settingsButton.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        assertEquals(6, start(HomeCarouselActivity.Action.CreateBoard()).get().viewPager.currentItem)
        assertEquals(PROFILE_PAGE_POSITION, start(HomeCarouselActivity.Action.Toc()).get().viewPager.currentItem)
    }

    @Test
    fun savedStateReopensTheSameSection() {
        val controller = start(null)
        val activity = controller.get()
        assertEquals(COVER_STORIES_PAGE_POSITION, activity.viewPager.currentItem)
        activity.viewPager.currentItem = activity.homeCarouselPagerAdapter.findPosition("board/b1")
        val state = Bundle()
        controller.saveInstanceState(state)
        assertEquals("board/b1", state.getString("saved_section_id"))

        assertEquals("board/b1", start(null, state).get().currentSection()!!.meta.remoteid)
    }

    @Test
    fun aBoardMadeInTheNewUserFlowEndsOnboardingAndJoinsTheCarousel() {
        OnboardingTracker.setState(2)
        val activity = start(null).get()
        activity.onCreateBoardClicked(TopicInfo().apply { remoteid = "topic/science"; title = "Science"; feedType = "topic" })
        await { activity.homeCarouselPagerAdapter.count == 8 }
        assertEquals(3, OnboardingTracker.getState())
        val board = UserDataCache.getCurrentFavorites().last()
        assertTrue(board.isBoard())
        assertEquals("Science", board.title)
        await({ activity.currentSection()?.meta?.remoteid }) { activity.currentSection()?.meta?.remoteid == board.meta.remoteid }
    }
}
