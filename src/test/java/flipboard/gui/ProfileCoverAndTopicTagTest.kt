/*
 * Three tests of section pages against the test server, built with showSection or a
 * SectionActivity. The first test opens a profile section on its ProfileCoverView, then jumps to
 * the first group with a related topic. There it taps the TopicTagView and checks that the opened
 * topic carries the item's flint ad. The second test taps a big caption's avatar and expects the
 * author's profile. The third test fires a profile's toolbar web link.
 */
package flipboard.gui

import android.content.Intent
import android.view.View
import android.widget.TextView
import flipboard.ServerTest
import flipboard.app.R
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.Group
import flipboard.gui.section.logIn
import flipboard.gui.section.Grouper
import flipboard.gui.section.item.BigCaptionItemView
import flipboard.gui.section.SectionPage
import flipboard.gui.section.item.SectionViewHolder
import flipboard.gui.section.logOutSettled
import flipboard.gui.section.showSection
import flipboard.gui.section.views
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A profile's cover, and the topic tag of an item, as a section's pages show them. */
class ProfileCoverAndTopicTagTest : ServerTest() {

    @Test
    fun aProfileOpensOnItsCoverAndAnItemsTopicTagOpensTheTopicCarryingTheAd() {
        logOutSettled() // items counted as seen by earlier tests would be skipped
        // Alan's one story is in a section no other test shows.
        val profile = Section("profile/u3", "profile", "Alan Turing", "flipboard", null, false)
        // The section opens on a loading page, and the cover is looked up on the current page.
        val (host, presenter) = showSection(profile, null, "profile")
        // Queried again on every call because the current page changes once loading ends. Empty
        // when the current view is not a SectionPage.
        fun covers() = (presenter.flipView.currentView as? SectionPage)?.let { page -> views(page) { it is ProfileCoverView } }.orEmpty()
        await { covers().isNotEmpty() } // the loading page comes first
        // single() fails if the page holds more than one cover.
        val cover = covers().single()
        assertEquals(profile.items[0].getTitle(), cover.findViewById<TextView>(R.id.cover_title_text)!!.text.toString())
        // The zero-state layout must be hidden because the profile has a story.
        assertEquals(View.GONE, cover.findViewById<View>(R.id.zero_state_layout)!!.visibility)

        // The first page holding an item with a topic.
        fun hasTopic(g: Group) = g.items.any { it.relatedTopics.isNotEmpty() }
        // Waits until the paginator holds such a group. The index of the first one is then used as
        // the flip position.
        await { presenter.paginator.groups.any(::hasTopic) }
        presenter.flipView.setCurrentItem(presenter.paginator.groups.indexOfFirst(::hasTopic), false)
        // Only visible tags count, since a hidden TopicTagView can't be tapped.
        fun tags() = views(presenter.flipView.currentView!!) { it is TopicTagView && it.visibility == View.VISIBLE }
        await { tags().isNotEmpty() }
        val tag = tags().first() as TopicTagView
        // The tag's direct parent is cast to SectionViewHolder to reach the item it shows.
        val item = (tag.parent as SectionViewHolder).item!!
        val link = item.relatedTopics[0]
        // The tag shows the first related topic's title in upper case.
        assertEquals(link.title.toUpperCase(), tag.text.toString())
        // The ad is set before the click, so the topic that opens can be checked for its id.
        item.setFlintAd(Ad().apply { ad_id = "ad-7" })
        tag.performClick()
        val opened = shadowOf(host).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals(link.remoteid, opened.getStringExtra("sid"))
        // The registry's section for the link holds the ad id the item carried.
        assertEquals("ad-7", FlipboardManager.instance.getSectionRegistry().sectionFor(link).flintAdId)
        presenter.destroy()
    }

    @Test
    fun aBigCaptionsAuthorOpensTheirProfileThoughNoFavouriteOnItsCover() {
        logOutSettled()
        // Turns big captions on directly through the shared preferences instead of through the
        // settings screen.
        FlipboardManager.instance.sharedPrefs.edit().putBoolean("use_big_caption_layout", true).commit()
        val (host, presenter) = showSection(Section("topic/technology", "topic", "Technology", "flipboard", null, false), Grouper.createFavoriteCoverGroup())
        // Page 1 is the first page after the favourite cover group.
        presenter.flipView.setCurrentItem(1, false)
        fun captions() = views(presenter.flipView) { it is BigCaptionItemView }
        await { captions().isNotEmpty() }
        (captions().first() as BigCaptionItemView).avatarView.performClick()

        val opened = shadowOf(host).nextStartedActivity
        // The opened intent's sid is the author's profile section, "profile/u2".
        assertEquals("profile/u2", opened.getStringExtra("sid"))
        val profile = Robolectric.buildActivity(SectionActivity::class.java, opened).setup().get()
        // Building a SectionActivity from that intent must lead to a profile cover.
        await { views(profile.window.decorView) { it is ProfileCoverView }.isNotEmpty() }
        presenter.destroy()
    }

    @Test
    fun aWebLinkOfTheUsersProfileOpensItsLink() {
        logIn("ada@example.test", "lovelace")
        // Builds the section intent for the logged-in user's own profile, "profile/u1".
        val intent = ActivityUtil.getSectionIntent(RuntimeEnvironment.getApplication(), "profile/u1", "profile")
        val profile = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        fun toolbars() = views(profile.window.decorView) { it is FLToolbar }.map { it as FLToolbar }
        // Waits for any toolbar whose menu item with id 0 has the web link's title, then fires
        // that item.
        await { toolbars().any { it.menu.findItem(0)?.title == "Ada's notes" } }
        assertTrue(toolbars().first { it.menu.findItem(0)?.title == "Ada's notes" }.menu.performIdentifierAction(0, 0))
        val opened = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The view intent's data is the server base URL followed by the link's web path.
        assertEquals(server.baseUrl() + "web/ada-notes", opened.dataString)
    }
}
