/*
 * Drives item interactions on a section's pages. A tap starts DetailActivity with the item id and
 * the section id as extras. A long press opens an action sheet whose rows mute a source or toggle
 * a like. Mute and unmute events remove items from the page and bring them back. Each test signs
 * in or out first, waits for a SectionViewHolder whose tag is a FeedItem, and identifies items by
 * that tag.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import flipboard.ServerTest
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.section.SectionTestSupport.tapRow
import flipboard.gui.section.item.SectionViewHolder
import flipboard.model.FeedItem
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.util.ActivityUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Tapping an item on a page opens it; a long press offers its actions, here muting its source. */
class ItemActionsTest : ServerTest() {

    @Test
    fun aTapOpensTheItemAndALongPressMutesItsSource() {
        logOutSettled() // items counted as seen by earlier tests would be skipped
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        val (activity, presenter) = showSection(section, Grouper.createFavoriteCoverGroup(), "home_carousel")
        // itemView() searches the view tree on every call, so it finds views rebuilt after a
        // relayout. firstOrNull lets await keep polling until one exists.
        fun itemView() = views(presenter.flipView) { it.tag is FeedItem && it is SectionViewHolder }.firstOrNull()
        await({ "${presenter.paginator.groups} ${section.items.map { it.id }}" }) { itemView() != null }
        val item = itemView()!!.tag as FeedItem

        itemView()!!.performClick()
        // nextStartedActivity removes the recorded intent from the queue, so later checks see only
        // intents started after it.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, opened.component!!.className)
        assertEquals(item.id, opened.getStringExtra("item_id_string"))
        assertEquals("topic/technology", opened.getStringExtra("sid"))

        // Checked before the long press, so the later muted state comes from the mute action.
        assertFalse(FlipboardManager.instance.getUser().isMuted(item))
        itemView()!!.performLongClick()
        tapRow("Mute this source")
        // The sheet row opens a confirmation dialog, and its positive button applies the mute.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { FlipboardManager.instance.getUser().isMuted(item) }
        // The mute is also checked on the instance the section holds, found by id, not only on the
        // view's tag.
        assertTrue(FlipboardManager.instance.getUser().isMuted(section.findItemById(item.id)!!))
        presenter.destroy() // a page laid out later would count these items as seen for the next test
    }

    @Test
    fun anItemOfASectionThatIsNoFavouriteShowsInDetail() {
        logOutSettled()
        // The section is opened through its own screen with "topic" as the navigation source.
        val intent = ActivityUtil.getSectionIntent(RuntimeEnvironment.getApplication(), "topic/science", "topic")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        fun itemView() = views(activity.window.decorView) { it.tag is FeedItem && it is SectionViewHolder }.firstOrNull()
        await { itemView() != null }
        itemView()!!.performClick()
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The detail screen must put exactly one child in its content view.
        assertEquals(1, detail.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }

    @Test
    fun aSourceMutedAgainWhileOffScreenAndUnmutedLeavesThePageWhole() {
        logOutSettled() // items counted as seen by earlier tests would be skipped
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        val (activity, presenter) = showSection(section, Grouper.createFavoriteCoverGroup(), "home_carousel")
        // The ids are sorted, so comparisons with before ignore the order of views on the page.
        fun shown() = views(presenter.flipView) { it.tag is FeedItem && it is SectionViewHolder }.map { (it.tag as FeedItem).id }.sorted()
        await { shown().isNotEmpty() }
        val before = shown()
        val item = section.findItemById(before[0])!!
        val user = FlipboardManager.instance.getUser()

        // Muted from the item's menu, then undone from the status sheet: the item comes back.
        user.itemActionBus.post(User.ItemActionEvent(User.ItemActionMessage.MUTED_ITEM, item))
        // This is asserted without await, so the page must drop the item while post runs.
        assertFalse(item.id in shown())
        // Unmuting by sourceDomain must restore the same set of ids at once.
        user.unmuteSource(item.sourceDomain)
        assertEquals(before, shown())

        // Muted again while the section is off screen, and undone once it is back.
        activity.setContentView(View(activity))
        // The blank View takes the section off screen, and the mute is posted while it is
        // detached. Restoring contentView before unmuting checks that the page becomes whole
        // again.
        user.itemActionBus.post(User.ItemActionEvent(User.ItemActionMessage.MUTED_ITEM, item))
        activity.setContentView(presenter.contentView)
        user.unmuteSource(item.sourceDomain)
        assertEquals(before, shown())
        presenter.destroy()
    }

    @Test
    fun likeTurnsToLikedAndBackWithTheServerFollowing() {
        logIn("ada@example.test", "lovelace")
        val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)
        val (_, presenter) = showSection(section)
        fun itemView() = views(presenter.flipView) { it.tag is FeedItem && it is SectionViewHolder }.firstOrNull()
        await { itemView() != null }
        val item = itemView()!!.tag as FeedItem
        // The item is looked up by id in a fresh feed fetch; first throws if it is missing.
        fun likedOnServer() = FlapClient.getClient().feed("topic/technology", null, null).toBlocking().first()
                .items!!.first { it.id == item.id }.isLiked

        // Each long press opens the sheet again. The row reads "Like" before the item is liked and
        // "Liked" after, and tapping "Liked" removes the like.
        itemView()!!.performLongClick()
        tapRow("Like")
        await { likedOnServer() }
        itemView()!!.performLongClick()
        tapRow("Liked")
        await { !likedOnServer() }
        presenter.destroy()
    }
}
