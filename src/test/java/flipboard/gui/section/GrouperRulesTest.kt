package flipboard.gui.section

import flipboard.json.JsonSerializationWrapper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the section feed's pages rest on: franchise pages and the paginator's pending items. */
@RunWith(RobolectricTestRunner::class)
class GrouperRulesTest {
    private val section = Section("topic/technology", "topic", "Technology", "flipboard", null, false)

    private fun franchise(hint: String?, count: Int): FeedItem = JsonSerializationWrapper.fromJson(
            """{"id":"f","type":"group","title":"Week in gadgets","sectionLinks":[{"remoteid":"topic/gadgets","title":"Gadgets"}],""" +
                    (if (hint != null) """"groupRenderHints":{"preferredLayoutStyle":"$hint"},""" else "") +
                    """"items":[""" + (1..count).joinToString(",") { """{"id":"f$it","type":"post","title":"Story $it"}""" } + "]}",
            FeedItem::class.java)

    @Test
    fun franchisePagesCarryTheirPlaceInTheFranchise() {
        val cover = Grouper.createFranchiseGroups(section, franchise("threeUpCover", 3), emptyList(), 480, 800)
        assertEquals(1, cover.size)
        assertEquals(SectionPageTemplates.threeUpCover, cover[0].template)
        assertEquals(listOf("f1", "f2", "f3"), cover[0].items.map { it.id })
        assertEquals("Week in gadgets", cover[0].franchiseMeta.title)
        assertEquals("topic/gadgets", cover[0].franchiseMeta.remoteId)
        assertEquals(0 to 1, cover[0].franchiseMeta.pageInFranchise to cover[0].franchiseMeta.totalPagesInFranchise)

        // Too few items for the cover: the items go onto template pages, numbered within the franchise.
        val pages = Grouper.createFranchiseGroups(section, franchise("threeUpCover", 2), emptyList(), 480, 800)
        assertEquals(listOf("f1", "f2"), pages.flatMap { group -> group.items.map { it.id } })
        assertEquals(pages.indices.toList(), pages.map { it.franchiseMeta.pageInFranchise })
        assertEquals(List(pages.size) { pages.size }, pages.map { it.franchiseMeta.totalPagesInFranchise })

        // An item no page can take (a nested group) is left out, and the rest still get pages.
        val nested = JsonSerializationWrapper.fromJson("""{"id":"f","type":"group","items":[{"id":"g","type":"group","items":[{"id":"x","type":"post"}]},{"id":"p","type":"post","title":"P"}]}""", FeedItem::class.java)
        assertEquals(listOf("p"), Grouper.createFranchiseGroups(section, nested, emptyList(), 480, 800).flatMap { group -> group.items.map { it.id } })
    }

    @Test
    fun pendingItemsDropRepeatsAndItemsAlreadyOnAPageButKeepAds() {
        val paginator = SectionPaginator(section, { }, false, { null })
        fun item(id: String) = FeedItem().apply { this.id = id }
        val onPage = item("a")
        val ad = item("ad").apply { flintAd = Ad() }
        paginator.groups = listOf(Group(section, Grouper.defaultTemplate, onPage, Group.Type.REGULAR),
                Group(section, Grouper.defaultTemplate, ad, Group.Type.REGULAR))
        val b = item("b")
        paginator.ungroupedItems = listOf(onPage, b, b, ad)
        assertEquals(listOf(b, ad), paginator.ungroupedItems)
    }
}
