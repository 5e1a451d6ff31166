package flipboard.gui.board

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ViewFlipper
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * The first page of the home carousel: the user's sections (TOC) and magazines, one tab each.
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
        viewFlipper.addView(tocList)
        viewFlipper.addView(magazineList)
        addView(viewFlipper)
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
        user.getSections().forEach { tocList.addView(row(it.title)) }
        magazineList.removeAllViews()
        user.getMagazines().forEach { magazineList.addView(row(it.title)) }
    }

    private fun row(text: String?) = TextView(context).apply {
        this.text = text
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_medium)
        setPadding(padding, padding, padding, padding)
    }

    fun showContentPage(page: ProfileContentPage) {
        contentPage = page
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
