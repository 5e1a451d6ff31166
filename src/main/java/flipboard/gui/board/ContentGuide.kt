/*
 * Routes a section to its sheet: bag boards get source options, boards get the customizer, and
 * other sections get an action sheet topped by their subsection list. Group magazines get the
 * magazine menu instead. Each sheet path ends in the five-argument showSectionContentGuide, which
 * logs an "enter content_guide" event. editSectionSources waits for its sheet to hide, then sends
 * one exclusion per dropped source, in order.
 */
package flipboard.gui.board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.bag_board.BagBoardSourcesPresenter
import flipboard.gui.DefaultViewTransformer
import flipboard.gui.SubsectionContentGuideAdapter
import flipboard.gui.section.tryRemoveSelfFromContributors
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ActivityUtil
import rx.Observable

// The content guide of a section (its scrubber button and the magazine menu): a sheet that lists
// the section's subsections and offers what can be done with the section.

/** Records that a content guide was opened, with the subsections it offered; given the section, shows them in a sheet. */
fun showSectionContentGuide(navMethod: UsageEvent.MethodEventData, navFrom: String, subsections: List<TocSection>?,
                            activity: FlipboardActivity? = null, section: Section? = null) {
    // Both must be given to show a sheet. Callers in this file pass neither, so from them this
    // only logs the event.
    if (activity != null && section != null) {
        subsectionGuide(activity, section, navFrom)?.let { ActionSheet.create(activity).addCustomView(it).show() }
    }
    // number_items is the size of the list passed in, or 0 for null.
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "content_guide")
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.number_items, subsections?.size ?: 0)
            .submit()
}

/** Boards open their own sheets; any other section gets its subsections and home options. */
fun showSectionContentGuide(activity: FlipboardActivity, section: Section, navFrom: String) {
    val method = UsageEvent.MethodEventData.content_guide
    when {
        // The bag board test comes first, so a section passing both tests gets bag board options.
        section.isBagBoard() -> showBagBoardOptions(activity, section, method, navFrom)
        section.isBoard() -> showBoardCustomizer(activity, section, method, navFrom)
        else -> showContentGuide(activity, section, method, navFrom) { addSectionOptions(activity, section, method, navFrom) }
    }
}

fun showTopicContentGuide(activity: FlipboardActivity, section: Section, navFrom: String) = showSectionContentGuide(activity, section, navFrom)

fun showSearchContentGuide(activity: FlipboardActivity, section: Section, navFrom: String) = showSectionContentGuide(activity, section, navFrom)

fun showProfileContentGuide(activity: FlipboardActivity, section: Section, navFrom: String) = showSectionContentGuide(activity, section, navFrom)

/**
 * Group magazines skip the board tests and go straight to the magazine menu.
 */
fun showGroupContentGuide(activity: FlipboardActivity, section: Section, navFrom: String) =
        showMagazineMenu(activity, section, UsageEvent.MethodEventData.content_guide, navFrom)

/**
 * The menu of a group magazine: its author may edit it, anyone may invite a contributor, and a
 * contributor may leave it.
 */
fun showMagazineMenu(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val user = FlipboardManager.instance.getUser()
    // Null when the user has no magazine for this section's target.
    val magazine = user.getMagazineByTarget(section.meta.magazineTarget)
    showContentGuide(activity, section, navMethod, navFrom) {
        // The options are added in order: edit (author only), invite, leave, then the home and
        // delete entries.
        addMagazineCarouselOverflowOptions(activity, section, navMethod, navFrom)
        if (magazine != null) {
            addActionRes(R.string.invite_contributor) { magazine.inviteContributor(activity, navFrom) }
        }
        // A missing magazine makes the left side null, so leave is also offered then, unless uid
        // is null too.
        if (magazine?.author?.userid != user.uid) {
            addActionRes(R.string.leave_group_magazine_dialog_remove_button) { tryRemoveSelfFromContributors(activity, section) }
        }
        addSectionOptions(activity, section, navMethod, navFrom)
    }
}

fun editContributors(activity: FlipboardActivity, section: Section, magazine: Magazine, navFrom: String) {
    val sheet = ActionSheet.create(activity)
    sheet.addActionRes(R.string.invite_contributor) { magazine.inviteContributor(activity, navFrom) }
    // Unlike the magazine menu, leave appears only when the user is among the section's
    // contributors. Null contributors means no leave entry.
    if (section.contributors?.any { it.userid == FlipboardManager.instance.getUser().uid } == true) {
        sheet.addActionRes(R.string.leave_group_magazine_dialog_remove_button) { tryRemoveSelfFromContributors(activity, section) }
    }
    sheet.show()
}

/**
 * Picks the sources of a bag board among the user's sections, in a sheet over the board; those the
 * board holds start selected, and each one deselected is excluded from the board when the sheet
 * closes.
 */
fun editSectionSources(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Remote ids the board holds now, or empty without subsections.
    val held = section.meta.subsections?.map { it.remoteid }.orEmpty()
    val picker = BagBoardSourcesPresenter(activity, {}, { it.matches(section) }) { ActivityUtil.openSearch(activity, navFrom) }
    picker.sources.forEach { it.isSelected = it.remoteId in held }
    val sheetLayout = activity.bottomSheetLayout
    // Registered before the sheet is shown, so the hide is caught. It removes itself on the first
    // HIDDEN, so each opening sends at most one batch.
    sheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
        override fun onSheetStateChanged(state: BottomSheetLayout.State) {
            if (state != BottomSheetLayout.State.HIDDEN) return
            sheetLayout.removeOnSheetStateChangeListener(this)
            // Only held sources that are now deselected are sent. For example, held a,b with b
            // deselected sends just b.
            val dropped = picker.sources.filter { it.remoteId in held && !it.isSelected }.map { it.remoteId }
            // concatMap runs the exclusions one after another, each reading the board version
            // fresh after the previous update. An error stops the remaining ones. An empty list
            // completes at once with no request and no refresh.
            Observable.from(dropped)
                    .concatMap { id ->
                        FlapClient.getClient().getBoardInfo(section.getBoardId())
                                .concatMap { FlapClient.getClient().updateBoardAddExclusion(section.getBoardId(), id, it.results.first().version) }
                    }
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnCompleted { if (dropped.isNotEmpty()) Section.refresh(section, true) }
                    .doOnError { activity.toaster.showError(activity.getString(R.string.magazine_edit_error)) }
                    .subscribe(ObserverAdapter())
        }
    })
    sheetLayout.showWithSheetView(picker.view, DefaultViewTransformer())
    showSectionContentGuide(navMethod, navFrom, section.meta.subsections)
}

private fun showContentGuide(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                             options: ActionSheet.() -> Unit) {
    // Subsection list first, then the caller's options, so the list sits at the top of the sheet.
    val sheet = ActionSheet.create(activity)
    val subsections = section.meta.subsections
    subsectionGuide(activity, section, navFrom)?.let { sheet.addCustomView(it) }
    sheet.options()
    sheet.show()
    showSectionContentGuide(navMethod, navFrom, subsections)
}

/** The section's group: its title heading one row per subsection, each opening its section; null without subsections. */
private fun subsectionGuide(activity: FlipboardActivity, section: Section, navFrom: String): View? {
    val subsections = section.meta.subsections
    // Null or empty subsections give null, so callers add no custom view.
    if (subsections.isNullOrEmpty()) return null
    // Two subsections give three rows: a "group" row titled with the section, then one link each.
    // A link falls back to its remote id when it has no title.
    val rows = listOf(FeedItem("group").apply { setTitle(section.title) }) +
            subsections.map { sub -> FeedItem(FeedSectionLink().apply { remoteid = sub.remoteid; title = sub.title ?: sub.remoteid }) }
    return RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        // A tap opens the tapped item's section with the same navFrom. The second callback
        // argument is not used.
        adapter = SubsectionContentGuideAdapter(activity, section, rows) { item, _ ->
            activity.startActivity(ActivityUtil.getSectionIntent(activity, item.getSectionID(), navFrom))
        }
    }
}
