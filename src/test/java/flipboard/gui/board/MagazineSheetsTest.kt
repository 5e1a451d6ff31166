/*
 * Logs the seed account in, opens HomeCarouselActivity on magazine/m1 and drives its content guide
 * sheets: renaming through the edit dialog and removing the magazine from home. Each change is
 * checked on the server via userInfo, then in the local user data and in the carousel and TOC
 * tiles. stopServer runs after each test.
 */
package flipboard.gui.board

import android.content.DialogInterface
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.ServerTest
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.board.HomeTestSupport.tapRow
import flipboard.gui.dialog.EditTextDialogFragment
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.io.UserDataCache
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sheets of a magazine, from its content guide, against the replacement server. */
class MagazineSheetsTest : ServerTest() {
    private lateinit var activity: HomeCarouselActivity

    @Before
    fun openMagazine() {
        HomeTestSupport.logIn("ada@example.test", "lovelace")
        val intent = HomeCarouselActivity.createIntent(RuntimeEnvironment.getApplication(), "test", HomeCarouselActivity.Action.ShowSection("magazine/m1"))
        activity = Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get()
        // Waits until the carousel shows the magazine, since each test passes the current section
        // to showMagazineContentGuide.
        await { activity.currentSection()?.meta?.remoteid == "magazine/m1" }
    }

    @After
    fun freshServer() = stopServer()

    private fun serverTitle() = FlapClient.getClient().userInfo().toBlocking().first().result!!.magazines
            .first { it.remoteid == "magazine/m1" }.title

    @Test
    fun authorRenamesTheMagazineAndOverlongTitlesAreRefused() {
        showMagazineContentGuide(activity, activity.currentSection()!!, UsageEvent.MethodEventData.content_guide, "test")
        // The guide's edit row opens a second sheet that holds the title editor.
        tapRow("Edit Ada's Engines")
        tapRow("Edit title")
        val dialog = activity.supportFragmentManager.findFragmentByTag("edit_dialog") as EditTextDialogFragment
        val save = (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)

        // A 140-character title counts as overlong here: the dialog stays open and the server
        // keeps the old title.
        dialog.editText.setText("x".repeat(140))
        save.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals("Ada's Engines", serverTitle())

        dialog.editText.setText("Ada's Analytical Engines")
        save.performClick()
        await { serverTitle() == "Ada's Analytical Engines" }
        // The server and the local magazine record update separately, so each is awaited.
        await { FlipboardManager.instance.getUser().getMagazine("magazine/m1").title == "Ada's Analytical Engines" }
        // its home and TOC tiles show the new title
        val adapter = activity.homeCarouselPagerAdapter
        // Carousel page titles are the magazine title in upper case.
        await({ adapter.getPageTitle(adapter.findPosition("magazine/m1")) }) { adapter.getPageTitle(adapter.findPosition("magazine/m1")) == "ADA'S ANALYTICAL ENGINES" }
        activity.viewPager.setCurrentItem(PROFILE_PAGE_POSITION, false)
        // Waits for the profile page after switching to it, since profilePage may still be null.
        await { adapter.profilePage != null }
        adapter.profilePage!!.showContentPage(ProfileContentPage.TOC)
        val toc = adapter.profilePage!!.viewFlipper.findViewById<ViewGroup>(R.id.profile_toc_list)!!
        assertTrue((0 until toc.childCount).any { (toc.getChildAt(it) as TextView).text == "Ada's Analytical Engines" })
    }

    @Test
    fun removingFromHomeDropsTheCarouselPage() {
        showMagazineContentGuide(activity, activity.currentSection()!!, UsageEvent.MethodEventData.content_guide, "test")
        tapRow("Remove from home")
        val confirm = activity.supportFragmentManager.findFragmentByTag("remove_from_home") as FLAlertDialogFragment
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { UserDataCache.getCurrentFavorites().none { it.meta.remoteid == "magazine/m1" } }
        // Seven pages, less the removed magazine, leaves six.
        await { activity.homeCarouselPagerAdapter.count == 6 }
        assertEquals(-2, activity.homeCarouselPagerAdapter.findPosition("magazine/m1", reportMissing = false))
    }
}
