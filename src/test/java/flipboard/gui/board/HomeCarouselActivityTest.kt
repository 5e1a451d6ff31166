/*
 * Logs the seed account in before each test and builds HomeCarouselActivity through Robolectric
 * with start. That function passes an optional navigation Action and saved Bundle to createIntent
 * and setup, then waits for the pager's seven pages. The tests check page order and header
 * navigation, section restore from saved state, making boards and magazines through
 * CreateCustomMagazineActivity, the notifications sheet and hint dismissal. Server-side effects
 * are confirmed through FlapClient, and stopServer runs after each test.
 */
package flipboard.gui.board

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.create_magazine.EXTRA_REMOTE_ID
import flipboard.gui.section.views
import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationIntentHelper
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.HintManager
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
        // Passing the Bundle to setup drives the restore path, which is how
        // savedStateReopensTheSameSection reopens a section.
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
        // The profile page comes first and the creator page last; the mapNotNull below skips both
        // and keeps the section pages in pager order.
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

        // CreateBoard lands on position 6, the last of the seven pages, which is the creator page;
        // Toc lands on the profile page.
        assertEquals(6, start(HomeCarouselActivity.Action.CreateBoard()).get().viewPager.currentItem)
        assertEquals(PROFILE_PAGE_POSITION, start(HomeCarouselActivity.Action.Toc()).get().viewPager.currentItem)
    }

    @Test
    fun savedStateReopensTheSameSection() {
        val controller = start(null)
        val activity = controller.get()
        assertEquals(COVER_STORIES_PAGE_POSITION, activity.viewPager.currentItem)
        // Moves to board/b1 so the saved state carries a section other than the default cover
        // stories.
        activity.viewPager.currentItem = activity.homeCarouselPagerAdapter.findPosition("board/b1")
        val state = Bundle()
        controller.saveInstanceState(state)
        // The activity stores the current section's id under "saved_section_id".
        assertEquals("board/b1", state.getString("saved_section_id"))

        assertEquals("board/b1", start(null, state).get().currentSection()!!.meta.remoteid)
    }

    @Test
    fun aBoardMadeInTheNewUserFlowEndsOnboardingAndJoinsTheCarousel() {
        // logIn leaves onboarding at 3; setting it to 2 puts the user back in the new-user flow
        // before the activity starts.
        OnboardingTracker.setState(2)
        val activity = start(null).get()
        activity.onCreateBoardClicked(TopicInfo().apply { remoteid = "topic/science"; title = "Science"; feedType = "topic" })
        // An eighth page appears once the new board joins the favourites, and by then onboarding
        // has moved to 3.
        await { activity.homeCarouselPagerAdapter.count == 8 }
        assertEquals(3, OnboardingTracker.getState())
        val board = UserDataCache.getCurrentFavorites().last()
        assertTrue(board.isBoard())
        assertEquals("Science", board.title)
        // The first lambda reports the current section id if the wait times out.
        await({ activity.currentSection()?.meta?.remoteid }) { activity.currentSection()?.meta?.remoteid == board.meta.remoteid }
    }

    /** Opens the create sheet from the board creator and fills the create screen of the row's type. */
    private fun create(activity: HomeCarouselActivity, row: String, vararg fields: String): Pair<Intent, CreateCustomMagazineActivity> {
        activity.onCreateBoardClicked(BoardsRecyclerView.CustomBoardInfo())
        HomeTestSupport.tapRow(row)
        // The sheet row starts CreateCustomMagazineActivity for a result. That request intent
        // builds the create screen and is returned, so the caller can deliver the result back.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, request).setup().get()
        val edits = views(create.window.decorView) { it is EditText && it.visibility == View.VISIBLE }
        // Visible EditTexts are filled in view-tree order, one string each; passing more strings
        // than there are fields throws.
        fields.forEachIndexed { i, text -> (edits[i] as EditText).setText(text) }
        views(create.window.decorView) { it is Button }.single().performClick()
        await { create.isFinishing }
        return Pair(request, create)
    }

    @Test
    fun aGroupMagazineIsMadeOnTheServerAndJoinsTheUsersMagazines() {
        create(start(null).get(), "Create a group magazine", "Engines Club")
        // Reads the user's magazines back from the server; single fails if no magazine or several
        // share the title.
        val made = FlapClient.getClient().userInfo().toBlocking().first().result!!.magazines.single { it.title == "Engines Club" }
        assertTrue(made.magazineContributorsCanInviteOthers)
        assertTrue(FlipboardManager.instance.getUser().getMagazines().any { it.remoteid == made.remoteid })
    }

    @Test
    fun theCarouselShowsANewBoardWhenTheCreateScreenReturns() {
        val activity = start(null).get()
        val (request, create) = create(activity, "Create a board", "Space", "topic/science")
        val result = shadowOf(create).resultIntent
        // The create screen's result code and intent are delivered to the carousel by hand through
        // its shadow, since the two activities were built separately.
        shadowOf(activity).receiveResult(request, shadowOf(create).resultCode, result)
        // Passes once the carousel's current section is the one the result names under
        // EXTRA_REMOTE_ID.
        await({ activity.currentSection()?.meta?.remoteid }) { activity.currentSection()?.meta?.remoteid == result.getStringExtra(EXTRA_REMOTE_ID) }
    }

    @Test
    fun theNotificationsSheetListsTheKeptMessagesNewestFirst() {
        val app = app
        NotificationIntentHelper.clearNotifications(app, 1)
        // The two notifications get dateSent 1 and 2, so the second is newer and must come first
        // in the sheet.
        listOf("Grace", "Alan").forEachIndexed { i, name ->
            NotificationIntentHelper.showNotification(app, NotificationMessage().apply {
                uid = FlipboardManager.instance.getUser().uid
                text = "$name followed you"
                dateSent = i + 1L
                group = NotificationMessage.Group().apply { type = "followedYou"; actor = NotificationMessage.Actor().apply { this.name = name } }
            })
        }
        val activity = start(HomeCarouselActivity.Action.Notifications()).get()
        val sheet = activity.supportFragmentManager.findFragmentByTag("notification_sub_tabs")!!
        val texts = views(sheet.view!!) { it is TextView }.map { (it as TextView).text.toString() }
        // Only the "followed you" texts are compared, so other labels in the sheet do not affect
        // the order check.
        assertEquals(listOf("Alan followed you", "Grace followed you"), texts.filter { it.endsWith("followed you") })
    }

    @Test
    fun leavingTheProfileDismissesItsHint() {
        // Sets the session count to 3 and clears the hint's shown flag, so shouldShowHint starts
        // out true.
        FlipboardManager.instance.getSharedPrefs().edit().putInt("onboarding_session_count", 3).remove("hint_shown_hint_toc_tile_options").commit()
        val activity = start(HomeCarouselActivity.Action.Profile()).get()
        await { activity.homeCarouselPagerAdapter.profilePage?.hintsShown == true }
        assertTrue(HintManager.getInstance().shouldShowHint("hint_toc_tile_options"))
        // Switches to cover stories without animation, leaving the profile page whose hint the
        // next wait expects to be dismissed.
        activity.viewPager.setCurrentItem(COVER_STORIES_PAGE_POSITION, false)
        // the hint counts as shown once its popover is dismissed
        await { !HintManager.getInstance().shouldShowHint("hint_toc_tile_options") }
    }
}
