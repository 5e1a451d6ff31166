package flipboard.gui.section

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import flipboard.ServerTest
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.section.SectionTestSupport.await
import flipboard.model.Invite
import flipboard.service.FlapClient
import flipboard.service.Section
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Job 8: an invite to contribute, shown over the magazine's feed, accepted. */
class GroupMagazineTest : ServerTest() {

    @Test
    fun anAcceptedInviteMakesTheUserAContributor() {
        logIn("alan@example.test", "enigma")
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val section = Section("magazine/m1", "magazine", "Ada's Engines", "flipboard", null, false)
        val presenter = SectionViewPresenter("home_carousel", true, section, null, false, false, true, Grouper.createFavoriteCoverGroup()) { activity }
        activity.setContentView(presenter.contentView)
        presenter.initialize(null)

        val invite = Invite().apply {
            title = "Ada's Engines"
            magazineTarget = "m1"
            inviteToken = "invite-m1"
            authorDisplayName = "Ada"
        }
        section.sectionChangedSubject.onNext(Section.SectionChanged.InviteToContribute(invite))
        await { activity.supportFragmentManager.findFragmentByTag("accept_invite") != null }
        val ask = activity.supportFragmentManager.findFragmentByTag("accept_invite") as FLAlertDialogFragment
        (ask.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        fun contributors() = FlapClient.getClient().feed("magazine/m1", null, null).toBlocking().first().contributors!!.map { it.userid }
        await { "u3" in contributors() }
        // The success alert follows once the magazine has been refreshed.
        await { (activity.supportFragmentManager.findFragmentByTag("accept_invite") as? FLAlertDialogFragment)?.let { it !== ask } == true }
        assertTrue(section.items.isNotEmpty())
    }
}
