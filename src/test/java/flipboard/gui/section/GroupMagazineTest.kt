/*
 * Exercises magazine contributor flows against the test server. An invite pushed into a section,
 * or one reached through an invite link opened by a second account, raises a dialog tagged
 * "accept_invite". Accepting it adds the user to the contributor list the server's feed returns. A
 * stale token makes the prompt come back as a failure alert each time Retry is pressed. Each test
 * logs in, builds the screen, presses dialog buttons and then polls with await until the server or
 * section reaches the expected state.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.TextView
import flipboard.ServerTest
import flipboard.activities.SectionActivity
import org.robolectric.Robolectric
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.section.SectionTestSupport.tapRow
import flipboard.model.Invite
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.model.FeedSectionLink
import flipboard.util.ActivityUtil
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** An invite to contribute, shown over the magazine's feed, accepted. */
class GroupMagazineTest : ServerTest() {

    /**
     * The invite is emitted straight into the section's change stream, so the prompt does not
     * depend on fetching an invite from the server.
     */
    @Test
    fun anAcceptedInviteMakesTheUserAContributor() {
        logIn("alan@example.test", "enigma")
        // The id "magazine/m1" must match the feed that contributors() reads below, because
        // success is judged by the server's list and not by the UI.
        val section = Section("magazine/m1", "magazine", "Ada's Engines", "flipboard", null, false)
        val (activity, presenter) = showSection(section, Grouper.createFavoriteCoverGroup(), "home_carousel")

        val invite = Invite().apply {
            title = "Ada's Engines"
            magazineTarget = "m1"
            inviteToken = "invite-m1"
            authorDisplayName = "Ada"
        }
        // The dialog can appear after onNext returns, so the test polls for its tag instead of
        // looking it up once.
        section.sectionChangedSubject.onNext(Section.SectionChanged.InviteToContribute(invite))
        await { activity.supportFragmentManager.findFragmentByTag("accept_invite") != null }
        val ask = activity.supportFragmentManager.findFragmentByTag("accept_invite") as FLAlertDialogFragment
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Each call fetches the feed again and blocks for the first result, so every await poll
        // sees the server's current list. The !! fails the test if the feed carries no
        // contributors field.
        fun contributors() = FlapClient.getClient().feed("magazine/m1", null, null).toBlocking().first().contributors!!.map { it.userid }
        await { "u3" in contributors() }
        // The success alert follows once the magazine has been refreshed.
        await { (activity.supportFragmentManager.findFragmentByTag("accept_invite") as? FLAlertDialogFragment)?.let { it !== ask } == true }
        // Reaching here means a different fragment instance now holds the "accept_invite" tag.
        // Checking only for the tag would have matched the original prompt. The non-empty items
        // show the refreshed magazine has content.
        assertTrue(section.items.isNotEmpty())
    }

    @Test
    fun anInviteLinkOpensTheMagazineInvitingWhoeverOpensIt() {
        // The link is requested while signed in as the magazine's owner. The test then switches
        // accounts, so the link is opened by someone who is not yet a contributor.
        logIn("ada@example.test", "lovelace")
        val link = FlapClient.getClient().inviteUrl("magazine/m1").toBlocking().first().url!!
        logIn("alan@example.test", "enigma")
        val app = RuntimeEnvironment.getApplication()
        // handleUrl must report the link as handled. filterEquals compares action, data, type,
        // class and categories but ignores extras.
        assertTrue(FlipboardUrlHandler.handleUrl(app, Uri.parse(link), "invite", null))
        val opened = shadowOf(app).nextStartedActivity
        assertTrue(ActivityUtil.getSectionIntent(app, "magazine/m1", "invite").filterEquals(opened))

        // the section screen the link opened asks to contribute, and asks again when the link opens the loaded magazine
        val first = Robolectric.buildActivity(SectionActivity::class.java, opened).setup().get()
        // The first screen must show its prompt before the link is handled again, so the second
        // opening happens with the magazine already loaded.
        await { first.supportFragmentManager.findFragmentByTag("accept_invite") != null }
        // The return value is not checked here; only the activity this call starts is used.
        FlipboardUrlHandler.handleUrl(app, Uri.parse(link), "invite", null)
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        await { activity.supportFragmentManager.findFragmentByTag("accept_invite") != null }
        // This is the second screen's prompt, the one whose text and accept button are checked.
        val ask = activity.supportFragmentManager.findFragmentByTag("accept_invite") as FLAlertDialogFragment
        // Accept makes Alan a contributor
        assertTrue(views(ask.dialog!!.window!!.decorView) { it is TextView && it.text.toString() == "Ada Byron invited you to contribute to Ada's Engines" }.isNotEmpty())
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The test ends once "u3" appears in the fetched contributor list, meaning the accept
        // reached the server.
        await { "u3" in FlapClient.getClient().feed("magazine/m1", null, null).toBlocking().first().contributors!!.map { it.userid } }
    }

    @Test
    fun aRefusedInviteIsSentAgainOnRetry() {
        logIn("alan@example.test", "enigma")
        val section = Section("magazine/m1", "magazine", "Ada's Engines", "flipboard", null, false)
        val (activity, presenter) = showSection(section)
        // The token "stale" is one the server refuses, so every accept and every retry is expected
        // to fail.
        val invite = Invite().apply { title = "Ada's Engines"; magazineTarget = "m1"; inviteToken = "stale"; authorDisplayName = "Ada" }
        section.sectionChangedSubject.onNext(Section.SectionChanged.InviteToContribute(invite))
        // Because of the as? cast, alert() returns null instead of throwing when no fragment holds
        // the tag.
        fun alert() = activity.supportFragmentManager.findFragmentByTag("accept_invite") as? FLAlertDialogFragment
        // This waits for an alert that is a different instance from previous, so a dialog still
        // holding the same tag is not tapped twice; null accepts any alert.
        fun tapOkAfter(previous: FLAlertDialogFragment?): FLAlertDialogFragment {
            await { alert().let { it != null && it !== previous } }
            return alert()!!.also { (it.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        }

        // Accepted, refused (stale token) and told so; Retry asks the server again, which refuses again.
        fun toldItFailed() = (alert()!!.dialog as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString() == activity.getString(R.string.failed_to_accept_invite)
        // Tapping the first prompt sends the acceptance; the failure alert is expected to replace
        // it under the same tag.
        val asked = tapOkAfter(null)
        await { alert().let { it != null && it !== asked } }
        assertTrue(toldItFailed())
        // The failure alert's positive button retries. The next distinct alert must show the
        // failed_to_accept_invite text again.
        val failed = tapOkAfter(asked)
        await { alert().let { it != null && it !== failed } }
        assertTrue(toldItFailed())
    }

    @Test
    fun aContributorLeavesTheMagazineFromItsMenu() {
        // This account is already a contributor, expected by the checks below to appear as "u2".
        logIn("grace@example.test", "cobol")
        val section = Section("magazine/m1", "magazine", "Ada's Engines", "flipboard", null, false)
        val (activity, presenter) = showSection(section)
        // Both conditions are needed: the toolbar's menu is the way in, and the contributor list
        // must be loaded first.
        await { section.contributors != null && views(presenter.flipView) { it is FLToolbar }.isNotEmpty() }

        val toolbar = views(presenter.flipView) { it is FLToolbar }.first() as FLToolbar
        // performIdentifierAction returns true only if an item with that id was found and
        // performed.
        assertTrue(toolbar.menu.performIdentifierAction(R.id.menu_group_magazine, 0))
        // The "Leave" row opens a confirmation stored under "remove_self_from_contributors".
        tapRow("Leave")
        val ask = activity.supportFragmentManager.findFragmentByTag("remove_self_from_contributors") as FLAlertDialogFragment
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        fun contributors() = FlapClient.getClient().feed("magazine/m1", null, null).toBlocking().first().contributors!!.map { it.userid }
        // The server must drop "u2" before the section's own list is checked.
        await { "u2" !in contributors() }
        // The magazine stays visible, so its feed is fetched again (without her) rather than closed.
        await { section.contributors!!.none { it.userid == "u2" } }
        // The screen must stay open after leaving.
        assertFalse(activity.isFinishing)
    }
}
