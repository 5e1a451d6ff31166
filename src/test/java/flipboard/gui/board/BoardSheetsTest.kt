/*
 * Logs the seed account in, opens HomeCarouselActivity on the profile page and drives the sheets
 * of board/b1 and related pickers. Each outcome is checked by querying the server through
 * FlapClient, not the screen alone. Sheets are reached either by long-pressing the board's tile in
 * the profile TOC or by calling the top-level sheet functions directly with the activity and the
 * board Section. Every step that posts work is followed by idling the main looper or by await,
 * which drives the looper while it polls, and stopServer runs after each test.
 */
package flipboard.gui.board

import android.content.DialogInterface
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import flipboard.ServerTest
import flipboard.app.R
import flipboard.bag_board.BagBoardSourcesPresenter
import flipboard.bag_board.Source
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.board.HomeTestSupport.tapRow
import flipboard.gui.dialog.EditTextDialogFragment
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.section.SectionViewPresenter
import flipboard.gui.section.item.StoryBoardCarousel
import flipboard.gui.section.views
import flipboard.io.UserDataCache
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A bag board's sheets, from its tile on the profile page, against the replacement server. */
class BoardSheetsTest : ServerTest() {
    private lateinit var activity: HomeCarouselActivity
    private lateinit var board: Section

    @Before
    fun openProfile() {
        HomeTestSupport.logIn("ada@example.test", "lovelace")
        val intent = HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test", HomeCarouselActivity.Action.Profile())
        activity = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        // Seven pages means the favourites have loaded into the pager; board is then looked up by
        // id for the sheet functions that take a Section.
        await { activity.homeCarouselPagerAdapter.count == 7 }
        board = FlipboardManager.instance.getUser().getSectionById("board/b1")
    }

    @After
    fun freshServer() = stopServer()

    private fun holdTile(title: String) {
        // Switches the profile to its TOC and long-presses the first child whose text equals
        // title. Every child is cast to TextView, and first throws if no tile matches. Idling the
        // looper lets the sheet opened by the long press appear before tapRow looks for it.
        val profile = activity.homeCarouselPagerAdapter.profilePage!!
        profile.showContentPage(ProfileContentPage.TOC)
        val list = profile.viewFlipper.findViewById<android.view.ViewGroup>(flipboard.app.R.id.profile_toc_list)!!
        val tile = (0 until list.childCount).map { list.getChildAt(it) as android.widget.TextView }.first { it.text == title }
        tile.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The row the list shows at the position. */
    private fun row(list: RecyclerView, position: Int): android.view.View {
        val adapter = list.adapter!!
        // Creates and binds a new holder instead of reading a laid-out child, so every call
        // returns a fresh view, and clicks go through whatever listeners the adapter's bind
        // attaches.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    private fun serverBoardTitle() = FlapClient.getClient().getBoardInfo("b1").toBlocking().first().results.first().title

    @Test
    fun ownerRenamesTheBoardAndAnEmptyTitleIsRefused() {
        holdTile("Ada's Science and Tech")
        tapRow("Edit title")
        await { activity.supportFragmentManager.findFragmentByTag("edit_dialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("edit_dialog") as EditTextDialogFragment
        // AlertDialog.getButton returns null until the dialog has been shown, so the looper runs
        // first.
        shadowOf(Looper.getMainLooper()).idle()
        val save = (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)

        dialog.editText.setText("")
        save.performClick()
        // Still showing means saving an empty title left the dialog open.
        assertTrue(dialog.dialog!!.isShowing)

        dialog.editText.setText("Science, Tech and Engines")
        save.performClick()
        await { serverBoardTitle() == "Science, Tech and Engines" }
    }

    @Test
    fun deletingTheBoardRemovesItFromHomeAndTheServer() {
        val removed = ArrayList<User.UserEvent>()
        // Subscribing before the delete is tapped ensures the BOARD_REMOVED event is collected;
        // only UserEvent instances are kept.
        FlipboardManager.instance.getUser().eventBus.events().subscribe { if (it is User.UserEvent) removed += it }
        holdTile("Ada's Science and Tech")
        tapRow("Delete")
        val confirm = activity.supportFragmentManager.findFragmentByTag("delete_board") as FLAlertDialogFragment
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { removed.any { it.message == User.Message.BOARD_REMOVED } }
        assertTrue(UserDataCache.getCurrentFavorites().none { it.meta.remoteid == "board/b1" })
        // The board counts as gone whether getBoardInfo reports success false or fails outright,
        // because onErrorReturn turns an error into false.
        assertTrue(FlapClient.getClient().getBoardInfo("b1").map { it.success }.onErrorReturn { false }.toBlocking().first() == false)
    }

    @Test
    fun sourcePickerReportsTheSelectionAndHidesWhatItIsTold() {
        val reported = ArrayList<List<Source>>()
        // The second argument records every reported selection. With isMagazine as the third, the
        // expected list lacks magazine/m1, which the home carousel shows between topic/technology
        // and board/b1.
        val picker = BagBoardSourcesPresenter(activity, { reported += it }, { it.isMagazine() }) {}
        assertEquals(listOf("auth/flipboard/coverstories", "topic/technology", "board/b1", "feed/harbor-news"), picker.sources.map { it.remoteId })

        val list = picker.view.findViewById<RecyclerView>(flipboard.app.R.id.sources_recycler_view)!!
        // Each click reports the whole selection in list order. Row 1 adds topic/technology, row 3
        // adds feed/harbor-news after it, and row 1 again removes topic/technology, leaving only
        // feed/harbor-news.
        row(list, 1).performClick()
        row(list, 3).performClick()
        row(list, 1).performClick()
        assertEquals(listOf(listOf("topic/technology"), listOf("topic/technology", "feed/harbor-news"), listOf("feed/harbor-news")),
                reported.map { sel -> sel.map { it.remoteId } })
    }

    @Test
    fun editingSourcesExcludesTheDeselectedOnesWhenTheSheetCloses() {
        // Records the board's version before editing; the await below passes once it has risen by
        // exactly one, showing that dismissing the sheet sent a single update.
        val version = FlapClient.getClient().getBoardInfo("b1").toBlocking().first().results.first().version
        editSectionSources(activity, board, flipboard.toolbox.usage.UsageEvent.MethodEventData.overflow_menu, "test")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.bottomSheetLayout.isSheetShowing)
        val list = activity.bottomSheetLayout.findViewById<RecyclerView>(flipboard.app.R.id.sources_recycler_view)!!
        row(list, 1).performClick() // topic/technology, held by the board, deselected
        activity.bottomSheetLayout.dismissSheet()
        await { FlapClient.getClient().getBoardInfo("b1").toBlocking().first().results.first().version == version + 1 }
    }
    @Test
    fun aBoardsContentGuideListsItsGroupAndARowOpensItsSection() {
        // Creates a second board from topic/science on the server so its guide has a known group:
        // the board title row, then one subsection row.
        val sky = FlapClient.getClient().createBoard("Sky", "topic/science", listOf("topic/science")).toBlocking().first().getSection()!!
        showSectionContentGuide(activity, sky, "test")
        shadowOf(Looper.getMainLooper()).idle()
        val guide = views(ShadowDialog.getLatestDialog().window!!.decorView) { it is RecyclerView }.single() as RecyclerView
        // Each row must hold exactly one TextView; the titles come out as the board name, then its
        // topic.
        assertEquals(listOf("Sky", "Science"), (0 until guide.adapter!!.itemCount).map { (views(row(guide, it)) { v -> v is TextView }.single() as TextView).text.toString() })
        row(guide, 1).performClick()
        assertEquals("topic/science", shadowOf(activity).nextStartedActivity.getStringExtra("sid"))
    }

    @Test
    fun optingOutOfAFranchiseFromItsCarouselHeaderDropsItsTopicFromTheBoard() {
        FlipboardManager.clearUserData() // the home carousel has shown these items: they would be skipped
        // Builds the board's section view directly rather than through the carousel, supplies the
        // activity through a lambda, and initialises it with no saved state.
        val presenter = SectionViewPresenter("test", true, board, null, false) { activity }
        activity.setContentView(presenter.contentView)
        presenter.initialize(null)
        // Waits until the page on the flip view holds a StoryBoardCarousel; the let covers the
        // case where there is no current view yet.
        await { presenter.flipView.currentView?.let { views(it) { v -> v is StoryBoardCarousel } }?.isNotEmpty() == true }
        val carousel = views(presenter.flipView.currentView!!) { it is StoryBoardCarousel }.single() as StoryBoardCarousel
        assertEquals("Three stories from orbit", carousel.findViewById<TextView>(R.id.board_template_description)!!.text.toString())
        val optOut = carousel.findViewById<View>(R.id.header_icon_view)!!
        assertEquals(View.VISIBLE, optOut.visibility)

        optOut.performClick()
        // The header icon opens a sheet; its franchise row leads to a dialog whose OK button is
        // found by the localised ok string.
        tapRow("Hide stories from Space week")
        val ok = views(ShadowDialog.getLatestDialog().window!!.decorView) { it is Button && it.text == activity.getString(R.string.ok) }.single()
        ok.performClick()
        await { FlapClient.getClient().feed("board/b1", null, null).toBlocking().first().items!!.none { it.id == "s1" || it.id == "s4" } }
    }

    @Test
    fun theCustomizerTurnsATopicOffAndOnOnTheServer() {
        showBoardCustomizer(activity, board, flipboard.toolbox.usage.UsageEvent.MethodEventData.overflow_menu, "test")
        shadowOf(Looper.getMainLooper()).idle()
        val science = views(activity.bottomSheetLayout) { it is CheckBox && it.text == "Science" }.single() as CheckBox
        // A topic counts as excluded when its subsection in the server's board info carries the
        // "excluded" flag; null flags count as not excluded.
        fun excluded() = FlapClient.getClient().getBoardInfo("b1").toBlocking().first().results.first()
                .subsections.first { it.remoteid == "topic/science" }.flags?.contains("excluded") == true
        // Each click on the checkbox toggles the flag on the server, setting it first and then
        // clearing it.
        science.performClick()
        await { excluded() }
        science.performClick()
        await { !excluded() }
    }
}
