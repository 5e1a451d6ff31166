/*
 * Builds the profile page as a vertical stack: a row of two tab buttons above a ViewFlipper
 * holding one list per ProfileContentPage. Tapping a tab goes through showContentPage, which
 * records the page, rebuilds both lists from the current user via fill, and flips to the matching
 * child. Each list row is a padded TextView whose long press opens an options sheet: sections go
 * through showTileOptions, and magazines go through a Section looked up from the registry. The
 * companion's trackPageView reports a view of the profile and needs no instance.
 */
package flipboard.gui.board

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

/**
 * The first page of the home carousel: the user's sections (TOC) and magazines, one tab each; a
 * tile held down shows its options.
 */
class ProfilePage(context: Context) : LinearLayout(context) {
    var hintsShown = false
    var contentPage = ProfileContentPage.TOC
        private set
    val viewFlipper = ViewFlipper(context)
    private val tocList = LinearLayout(context)
    private val magazineList = LinearLayout(context)

    init {
        orientation = VERTICAL
        // The top padding is the header height plus its bottom margin, so the tabs start below the
        // header area.
        val top = resources.getDimensionPixelSize(R.dimen.toc_header_height) + resources.getDimensionPixelSize(R.dimen.toc_header_bottom_margin)
        setPadding(0, top, 0, 0)
        val tabs = LinearLayout(context)
        tabs.addView(tab(R.string.profile_tab_toc, ProfileContentPage.TOC))
        tabs.addView(tab(R.string.profile_tab_magazines, ProfileContentPage.MAGAZINES))
        addView(tabs)
        tocList.id = R.id.profile_toc_list
        tocList.orientation = VERTICAL
        magazineList.id = R.id.profile_magazine_list
        magazineList.orientation = VERTICAL
        // Children are added in enum order, TOC then MAGAZINES, because showContentPage picks the
        // child by ordinal; reordering either the enum or these calls would show the wrong list.
        viewFlipper.addView(tocList)
        viewFlipper.addView(magazineList)
        addView(viewFlipper)
        // Both lists are filled at construction, and the flipper starts on child 0, which matches
        // the initial contentPage of TOC.
        fill()
    }

    private fun tab(label: Int, page: ProfileContentPage) = Button(context).apply {
        setText(label)
        setOnClickListener { showContentPage(page) }
    }

    /** Lists the user's sections and magazines as they are now. */
    private fun fill() {
        val user = FlipboardManager.instance.getUser()
        tocList.removeAllViews()
        user.getSections().forEach { section ->
            tocList.addView(row(section.title).apply { setOnLongClickListener { showTileOptions(section); true } })
        }
        magazineList.removeAllViews()
        user.getMagazines().forEach { magazine ->
            magazineList.addView(row(magazine.title).apply {
                setOnLongClickListener {
                    // The magazine's remote id, title, type "magazine" and target are copied into
                    // a FeedSectionLink so the registry can return a Section, which the options
                    // sheet takes alongside the magazine itself.
                    val section = FlipboardManager.instance.getSectionRegistry().sectionFor(FeedSectionLink().also {
                        it.remoteid = magazine.remoteid
                        it.title = magazine.title
                        it.type = "magazine"
                        it.magazineTarget = magazine.magazineTarget
                    })
                    showUserMagazineOptions(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "profile")
                    true
                }
            })
        }
    }

    /**
     * The context is cast on every access, so the page must be created with a FlipboardActivity
     * context; otherwise any long press throws.
     */
    private val activity get() = context as FlipboardActivity

    /** The options of a section tile (tap and hold): a bag board's own sheet, else the carousel's. */
    private fun showTileOptions(section: Section) {
        val method = UsageEvent.MethodEventData.overflow_menu
        if (section.isBagBoard()) {
            showTocBagBoardOptions(activity, section, method, "profile")
            return
        }
        val sheet = ActionSheet.create(activity)
        // The board and magazine checks are independent, so a section passing both gets both
        // option groups; the general section options are appended in every case that is not a bag
        // board.
        if (section.isBoard()) sheet.addBoardCarouselOverflowOptions(activity, section, method, "profile")
        if (section.isMagazine()) sheet.addMagazineCarouselOverflowOptions(activity, section, method, "profile")
        sheet.addSectionOptions(activity, section, method, "profile")
        sheet.show()
    }

    private fun row(text: String?) = TextView(context).apply {
        this.text = text
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_medium)
        setPadding(padding, padding, padding, padding)
    }

    fun showContentPage(page: ProfileContentPage) {
        contentPage = page
        // Both lists are rebuilt on every tab switch, so they show the user's sections and
        // magazines as of the tap.
        fill()
        viewFlipper.displayedChild = page.ordinal
    }

    companion object {
        @JvmStatic
        fun trackPageView(navFrom: String) {
            UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, "profile")
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
        }
    }
}
