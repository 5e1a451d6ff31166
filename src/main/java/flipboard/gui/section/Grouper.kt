/*
 * Splits a section's feed items into pages, each a Group laid out with a SectionPageTemplate.
 * getGroup builds one page from the head of the remaining items: it tries a preference override
 * template first, then the numbered or hero layout, and otherwise calls chooseTemplate.
 * chooseTemplate scores each allowed template, subtracts a diversity cost for types shared with
 * recent pages, adds the best score of a recursive look-ahead, and keeps the highest.
 * createFranchiseGroups calls getGroup repeatedly over a franchise's child items, removing
 * consumed items each pass, then tags every page with franchise metadata. Callers pass earlier
 * pages as precedingGroups, which drive page positions, diversity and frequency limits, and
 * chooseTemplate removes a matched pagebox from the caller's list.
 */
package flipboard.gui.section

import android.content.res.Configuration

import flipboard.activities.FLPreferenceFragment
import flipboard.app.FlipboardApplicationHelper
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil

object Grouper {
    @JvmStatic
    val defaultTemplate: SectionPageTemplate = SectionPageTemplates.singleItem

    /**
     * Evaluated once when the object initialises. Tablets pick between two numbered layouts from a
     * resource flag, and phones reuse the single-item default.
     */
    private val numberedTemplate: SectionPageTemplate = if (FlipboardApplicationHelper.isTablet) {
        if (FlipboardApplicationHelper.appResources.getBoolean(R.bool.tablet_single_article_portrait)) {
            SectionPageTemplates.numberedSingleArticle
        } else {
            SectionPageTemplates.numberedTablet
        }
    } else {
        defaultTemplate
    }

    /**
     * Resolved on first use; getGroup subtracts it from the given height to get the page height
     * passed to Group.
     */
    private val toolbarHeight: Lazy<Int> = butterknife.bindDimen(FlipboardApplicationHelper.appResources, R.dimen.socialbar_height)

    @JvmStatic
    fun createFranchiseGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>, width: Int, height: Int): List<Group> {
        // Zero-based page counter within the franchise, stored as pageInFranchise.
        var indexInSet = 0
        val groups = ArrayList<Group>()

        // Muted items are skipped, but every child, muted or not, still gets parentGroup set to
        // the franchise item.
        val items = ArrayList<FeedItem>(franchiseItem.getItems()?.size ?: 0)
        franchiseItem.getItems()?.let {
            for (item in it) {
                if (!FlipboardManager.instance.getUser().isMuted(item)) {
                    // On a user's own profile, activity items in a "likes" franchise are replaced
                    // by the item they refer to, falling back to the activity item when there is
                    // none.
                    if ((franchiseItem.getGroupType() == "likes" && item.isActivityItem() && section.isProfile() && section.isForUser(item.getUserid()))) {
                        items.add(ItemUtil.getOriginalItem(item) ?: item)
                    } else {
                        items.add(item)
                    }
                }

                item.parentGroup = franchiseItem
            }
        }

        while (items.isNotEmpty()) {
            val group: Group? =
                if (franchiseItem.getGroupRenderHints()?.preferredLayoutStyle == "threeUpCover" && items.size >= SectionPageTemplates.threeUpCover.numberOfItems) {
                    Group(section, SectionPageTemplates.threeUpCover, items, null, true, width, height, true).apply {
                        items.clear()
                    }
                } else if (franchiseItem.getGroupRenderHints()?.preferredLayoutStyle == "fourUpGrid" && items.size >= SectionPageTemplates.fourUpGrid.numberOfItems) {
                    Group(section, SectionPageTemplates.fourUpGrid, items, null, true, width, height, true).apply {
                        items.clear()
                    }
                } else {
                    // Pageboxes are always empty here, and precedingGroups stays the caller's
                    // list, so pages built in this loop do not feed diversity scoring for the next
                    // one.
                    Grouper.getGroup(section, items, precedingGroups, arrayListOf(), width, height, true).run {
                        // An item no page can take (a nested group) is dropped, so the loop moves on.
                        if (second.isEmpty()) { items.removeAt(0); null } else { items.removeAll(second); first }
                    }
                }

            group?.let {
                // Title comes from the franchise, and remote id and footer title come from its
                // first section link, if any.
                val franchiseMeta = GroupFranchiseMeta(franchiseItem).apply {
                    title = franchiseItem.getTitle()
                    franchiseItem.getSectionLinks()?.firstOrNull()?.let {
                        remoteId = it.remoteid
                        footerTitle = it.title
                    }
                    this.pageInFranchise = indexInSet
                    indexInSet++
                }

                it.setFranchiseMeta(franchiseMeta)
                groups.add(it)
            }
        }

        // The total is only known after the loop. For example, three pages get pageInFranchise 0,
        // 1 and 2, each with total 3.
        for (group in groups) {
            group.franchiseMeta.totalPagesInFranchise = groups.size
        }

        return groups
    }

    @JvmStatic
    fun getGroup(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, width: Int, height: Int, mustHaveColumnFill: Boolean): Pair<Group?, List<FeedItem>> {
        // For example, items [a, L] where L is a list referring to [b, c] flatten to [a, b, c]. A
        // list with no referredByItems contributes nothing.
        fun Group.flattenItems(): List<FeedItem> = this.items.fold(mutableListOf()) { list, item -> // Replace a list group with the items it contains
            if (item.isType("list")) {
                item.referredByItems?.let { list.addAll(it) }
            } else {
                list.add(item)
            }
            list
        }

        // With no items there is no page, and nothing is consumed.
        if (items.isEmpty()) {
            return Pair(null, emptyList())
        }

        val groupHeight = height - toolbarHeight.value

        val isPortrait = FlipboardApplicationHelper.appResources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // The override is a debug preference and applies only when there are at least as many
        // items as it needs; it skips positioning.
        if (FLPreferenceFragment.overrideTemplate != null && FLPreferenceFragment.overrideTemplate.numberOfItems <= items.size) {
            val group = Group(section, FLPreferenceFragment.overrideTemplate, items, null, isPortrait, width, groupHeight, mustHaveColumnFill)
            return Pair(group, group.flattenItems())
        }

        var group: Group? = null
        // Numbered sections always use the numbered template, whatever the items are.
        if (section.getMeta().getNumbered()) {
            group = Group(section, numberedTemplate, items, null, isPortrait, width, groupHeight, mustHaveColumnFill)
        } else if (items[0].isAlbum || items[0].isSectionCover) { // hero only
            group = Group(section, defaultTemplate, items[0], Group.Type.REGULAR)
        }
        if (group == null) {
            // Reached for non-numbered sections whose first item is not a hero; may still return
            // null.
            group = chooseTemplate(section, items, precedingGroups, pageboxes, width, groupHeight, isPortrait, groupingLookAhead(), mustHaveColumnFill)
        }

        group?.let {
            // Finds the newest earlier page with a set position and continues numbering after its
            // last item. For example, position 5 with 3 items gives index 7, so this page starts
            // at 8. With no such page it starts at 1.
            var index = 0
            for (i in precedingGroups.indices.reversed()) {
                val preceedingGroup = precedingGroups[i]
                if (preceedingGroup.position > 0) {
                    index = preceedingGroup.position + (if (preceedingGroup.items.size > 0) preceedingGroup.items.size - 1 else 0)
                    break
                }
            }
            it.position = index + 1
        }

        // Fallback when chooseTemplate finds nothing: a single-item page with the first item.
        val finalGroup = group ?: Group(section, defaultTemplate, items.first(), Group.Type.REGULAR) // default to the regular grouper if nothing else worked
        val itemsInGroup = finalGroup.flattenItems()

        // Scores are recomputed here only for logging. The local width and height shadow the
        // parameters inside this block.
        if (grouperLog().enabled) {
            val width = AndroidUtil.getDisplayWidth()
            val height = AndroidUtil.getDisplayHeight()
            val areas = finalGroup.template.getAreas(isPortrait)
            grouperLog().info("template %s - %s", finalGroup.template.name, finalGroup.template.description)
            for (i in 0 until finalGroup.items.size) {
                val sb = StringBuilder()
                val item = finalGroup.items[i]
                // Areas are indexed in the same order as the group's items.
                val score = Group.scoreItem(width, height, areas[i], section, item, isPortrait, sb)
                grouperLog().info("item score, ${item.hashCode()}, $score, ${item.type}, ${item.id}, ${item.title}, $sb")
            }
            grouperLog().info("group score, %d", finalGroup.score)
        }
        return Pair(finalGroup, itemsInGroup)
    }

    private fun chooseTemplate(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, width: Int, slotHeight: Int, isPortrait: Boolean, lookAhead: Int, mustHaveColumnFill: Boolean): Group? {
        // Partner id decides the "nytLike" first-page rules; on tablets those sections also never
        // get the single-item default template.
        val nytLike = section.getPartnerId() == "nytimes" || section.getPartnerId() == "ft"
        val checkFirstPage = nytLike && FlipboardApplicationHelper.isTablet
        // With no preceding pages, only templates allowed as a first page are considered.
        val allowedTemplates = FlipboardApplicationHelper.availableTemplates.fold(mutableListOf<SectionPageTemplate>()) { list, template ->
            if (!precedingGroups.isEmpty() || template.isAllowedAsFirstPage(nytLike)) {
                if (!checkFirstPage || template != defaultTemplate) {
                    list.add(template)
                }
            }
            list
        }

        var bestGroup: Group? = null
        var bestPagebox: SidebarGroup? = null

        val pageIndex = precedingGroups.size
        var shouldAddModules = false
        // Takes the first inline pagebox whose page index has been reached and that has items or
        // is an education-module type; the break stops the scan once one is found.
        for (box in pageboxes) {
            if (bestPagebox != null) {
                break
            }

            val hints = box.pageboxHints
            if (hints != null && hints.pageIndex <= pageIndex && box.showInline) {
                shouldAddModules = SidebarGroup.RenderHints.EDU_MODULES.contains(hints.type)
                if (box.hasItems() || shouldAddModules) { // do not add empty boxes
                    bestPagebox = box
                }
            }
        }
        // An education-module pagebox becomes the whole page, skipping template scoring. Any other
        // matched pagebox is handed to every candidate Group.
        if (bestPagebox != null && shouldAddModules) {
            bestGroup = Group(section, bestPagebox)
        } else {
            // Indexed by page age minus one. For example, on a tablet a two-type template sharing
            // a type with the previous page loses 500 / 2 = 250 points for each matching pair.
            val diversityScores = if (FlipboardApplicationHelper.isTablet) {
                intArrayOf(500, 100, 120, 400, 10) // sum: 1130
            } else {
                intArrayOf(50, 15, 5, 5) // sum: 75
            }

            for (template in allowedTemplates) {
                if (template.numberOfItems > items.size) {
                    grouperLog().info("Can't try ${template.name}, not enough items")
                    continue
                }

                // Limits reuse to about once every 1/maxFrequency pages. For example, maxFrequency
                // 0.25 with 10 earlier pages gives look-back 4 and start index 6, so pages 9, 8
                // and 7 are checked. With 2 earlier pages the range is empty.
                if (template.maxFrequency > 0.0) {
                    val lastUseableIndex = precedingGroups.size - 1;
                    val minimumFrameLookBack = Math.min(Math.ceil((1.0f / template.maxFrequency).toDouble()).toInt(), lastUseableIndex)
                    val startIndex = precedingGroups.size - minimumFrameLookBack
                    var skip = false
                    for (i in (precedingGroups.size - 1) downTo (startIndex + 1)) {
                        val group = precedingGroups[i]
                        if (group.template == template) {
                            grouperLog().info("Can't try ${template.name}, it was excluded because it was overused")
                            skip = true
                            break
                        }
                    }
                    if (skip) {
                        continue
                    }
                }

                var group = Group(section, template, items, bestPagebox, isPortrait, width, slotHeight, mustHaveColumnFill)
                grouperLog().info("Trying ${template.name} with ${items.size} items left. Initial score is ${group.score}")

                /* diversity */

                // For each of the most recent preceding groups, newest first
                for (index in precedingGroups.indices.reversed()) {
                    val previousGroup = precedingGroups[index]
                    val age = precedingGroups.size - index
                    if (age == diversityScores.size) {
                        break
                    }

                    // If the previous group and the new group have the same type
                    // (e.g. two galleries), reduce the score by a certain number of points.

                    for (type in template.types) {
                        for (previousType in previousGroup.template.types) {
                            if (type == previousType) {
                                val diversityCost = diversityScores[age - 1] / template.types.size
                                group.score -= diversityCost
                            }
                        }
                    }
                }

                /* look ahead */

                if (lookAhead > 0) {
                    grouperLog().info("Score for ${template.name} without looking ahead: ${group.score}")

                    // Works on copies so the caller's item and pagebox lists are untouched by the
                    // trial.
                    val itemsLeft = ArrayList<FeedItem>(items)
                    itemsLeft.removeAll(group.items)

                    val groupsAndGroup = ArrayList<Group>(precedingGroups.size + 1)
                    groupsAndGroup.addAll(precedingGroups)
                    groupsAndGroup.add(group)

                    val pageboxesLeft = ArrayList<SidebarGroup>(pageboxes)
                    group.pagebox?.let { pageboxesLeft.remove(it) }

                    grouperLog().info("Looking ahead $lookAhead pages")

                    val bestNextGroup = chooseTemplate(section, itemsLeft, groupsAndGroup, pageboxesLeft, width, slotHeight, isPortrait, lookAhead - 1, mustHaveColumnFill)
                    if (bestNextGroup != null) {
                        group.score += bestNextGroup.score
                        grouperLog().info("Score for ${template.name} after looking ahead: ${group.score}")
                    } else {
                        grouperLog().info("Nothing to look ahead to for ${template.name}")
                    }
                }

                // Keeps the earlier best on ties, because the comparison uses >=.
                val bestGroupValue = bestGroup
                if (bestGroupValue != null && bestGroupValue.score >= group.score) {
                    group = bestGroupValue
                }

                bestGroup = group
            }
        }

        // The matched pagebox is removed from the caller's list so later pages do not show it
        // again; recursive calls receive copies, so their removals stay local.
        if (bestPagebox != null) {
            pageboxes.remove(bestPagebox)
        }

        return bestGroup
    }

    @JvmStatic
    fun createFavoriteCoverGroup(): Group {
        return Group(Group.Type.FAVORITE_COVER)
    }

    /**
     * The getter builds a new Group on every access.
     */
    @JvmStatic
    val loadingGroup get() = Group(Group.Type.LOADING)

    @JvmStatic
    val noContentGroup get() = Group(Group.Type.NO_CONTENT)

    @JvmStatic
    fun createAdGroup(section: Section, ad: FLAdManager.AdAsset): Group {
        // The ad page holds a new image-typed item carrying the section's service, laid out with
        // the default template.
        return Group(section, defaultTemplate, FeedItem().apply {
            type = "image"
            service = section.getService()
        }, ad)
    }
}
