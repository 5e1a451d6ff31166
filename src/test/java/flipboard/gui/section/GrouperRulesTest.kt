package flipboard.gui.section

import flipboard.json.JsonSerializationWrapper
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the section feed's pages rest on: franchise pages, item scores and the paginator's pending items. */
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

    private fun item(json: String) = JsonSerializationWrapper.fromJson(json, FeedItem::class.java)

    @Test
    fun pagesAreBuiltAndScoredFromTheirItems() {
        // A pagebox without hints has no layout to be drawn in: the page is built without it.
        val pagebox = JsonSerializationWrapper.fromJson("""{"groupId":"box","items":[{"id":"b1","type":"post"}]}""", SidebarGroup::class.java)
        val page = Group(section, Grouper.defaultTemplate, listOf(item("""{"id":"p","type":"post","title":"P"}""")), pagebox, true, 480, 800, false)
        assertNull(page.pagebox)
        assertEquals(listOf("p"), page.items.map { it.id })

        // In a numbered section each item of a column-filled page is in its place, so none is charged for it.
        val numbered = Section("topic/gadgets", "topic", "Gadgets", "flipboard", null, false).apply { meta.numbered = true }
        assertEquals(0, Grouper.createFranchiseGroups(numbered, franchise("threeUpCover", 3), emptyList(), 480, 800)[0].score)

        val area = SectionPageTemplates.singleItem.getAreas(true)[0]
        fun score(json: String) = Group.scoreItem(960, 1600, area, section, item(json), true, null)
        // A round-up has only minimum sizes: a large area costs it nothing over its base.
        assertEquals(score("""{"id":"o","type":"other"}""") + 150, score("""{"id":"r","type":"roundup"}"""))
        // A post's picture counts at the area's width, whatever its own size.
        fun post(width: Int, height: Int) = score("""{"id":"p","type":"post","title":"Lighthouse","prominence":0.5,
            "image":{"image":"x.png","original_width":$width,"original_height":$height}}""")
        assertEquals(post(600, 300), post(6000, 3000))
    }
}
