package flipboard.gui

import android.view.View
import android.widget.TextView
import flipboard.ServerTest
import flipboard.app.R
import flipboard.gui.board.EXTRA_NAV_ACTION_SECTION_ID
import flipboard.gui.board.HomeTestSupport.await
import flipboard.gui.section.Group
import flipboard.gui.section.SectionPage
import flipboard.gui.section.item.SectionViewHolder
import flipboard.gui.section.logOutSettled
import flipboard.gui.section.showSection
import flipboard.gui.section.views
import flipboard.model.Ad
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 12: a profile's cover, and the topic tag of an item, as a section's pages show them. */
class ProfileCoverAndTopicTagTest : ServerTest() {

    @Test
    fun aProfileOpensOnItsCoverAndAnItemsTopicTagOpensTheTopicCarryingTheAd() {
        logOutSettled() // items counted as seen by earlier tests would be skipped
        // Alan's one story is in a section no other test shows.
        val profile = Section("profile/u3", "profile", "Alan Turing", "flipboard", null, false)
        val (host, presenter) = showSection(profile, null, "profile")
        fun covers() = (presenter.flipView.currentView as? SectionPage)?.let { page -> views(page) { it is ProfileCoverView } }.orEmpty()
        await { covers().isNotEmpty() } // the loading page comes first
        val cover = covers().single()
        assertEquals(profile.items[0].getTitle(), cover.findViewById<TextView>(R.id.cover_title_text)!!.text.toString())
        assertEquals(View.GONE, cover.findViewById<View>(R.id.zero_state_layout)!!.visibility)

        // The first page holding an item with a topic.
        fun hasTopic(g: Group) = g.items.any { it.relatedTopics.isNotEmpty() }
        await { presenter.paginator.groups.any(::hasTopic) }
        presenter.flipView.setCurrentItem(presenter.paginator.groups.indexOfFirst(::hasTopic), false)
        fun tags() = views(presenter.flipView.currentView!!) { it is TopicTagView && it.visibility == View.VISIBLE }
        await { tags().isNotEmpty() }
        val tag = tags().first() as TopicTagView
        val item = (tag.parent as SectionViewHolder).item!!
        val link = item.relatedTopics[0]
        assertEquals(link.title.toUpperCase(), tag.text.toString())
        item.setFlintAd(Ad().apply { ad_id = "ad-7" })
        tag.performClick()
        assertEquals(link.remoteid, shadowOf(host).nextStartedActivity.getStringExtra(EXTRA_NAV_ACTION_SECTION_ID))
        assertEquals("ad-7", FlipboardManager.instance.getSectionRegistry().sectionFor(link).flintAdId)
        presenter.destroy()
    }
}
