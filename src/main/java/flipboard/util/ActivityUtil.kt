package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent

import flipboard.activities.ComposeActivity
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SectionActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.ItemFallbackCache

/**
 * The intents that open the app's screens, each with the extras its screen reads: "sid" and
 * "item_id_string" for an item (detail, compose), "flipboard_nav_from" for where it came from.
 */
object ActivityUtil {
    private const val EXTRA_SECTION_ID = "sid"
    private const val EXTRA_ITEM_ID = "item_id_string"
    private const val EXTRA_NAV_FROM = "flipboard_nav_from"

    /**
     * The first launch is the home carousel in its locked new-user flow (onboarding state 2),
     * which ends once the new user has made a board.
     */
    @JvmStatic
    fun createFirstLaunchIntent(context: Context): Intent {
        OnboardingTracker.setState(2)
        return HomeCarouselActivity.createIntent(context, "firstlaunch")
    }

    /**
     * Where a user whose home holds no section is sent: the first launch again, so that they pick
     * some. The first launch counts as not done until then.
     */
    @JvmStatic
    fun getRedirectIntent(activity: Activity): Intent {
        FlipboardManager.instance.getSharedPrefs().edit().remove("first_launch_complete").apply()
        return createFirstLaunchIntent(activity)
    }

    /** The section activity showing the section, a favourite or not. */
    @JvmStatic
    fun getSectionIntent(context: Context, sectionId: String, navFrom: String): Intent =
            Intent(context, SectionActivity::class.java).putExtra(EXTRA_SECTION_ID, sectionId).putExtra(EXTRA_NAV_FROM, navFrom)

    /** The link's section is registered first, so that it opens as what the link says it is (an author's as a profile). */
    @JvmStatic
    fun openSection(context: Context, link: FeedSectionLink, navFrom: String) {
        FlipboardManager.instance.getSectionRegistry().sectionFor(link)
        context.startActivity(getSectionIntent(context, link.remoteid, navFrom))
    }

    /** The detail screen of the item (none for a null item) in the section. */
    @JvmStatic
    fun createDetailIntent(context: Context, item: FeedItem?, sectionId: String?, fromApp: Boolean, newTask: Boolean, navFrom: String): Intent {
        val intent = Intent(context, DetailActivity::class.java)
        intent.putExtra(EXTRA_SECTION_ID, sectionId)
        if (item != null) {
            ItemFallbackCache.put(item)
            intent.putExtra(EXTRA_ITEM_ID, item.idString)
        }
        intent.putExtra(EXTRA_NAV_FROM, navFrom)
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return intent
    }

    /** Opens the item in full, in the section of the activity or else the item's own. */
    @JvmStatic
    fun openItem(activity: Activity, item: FeedItem?) {
        if (item == null) {
            return
        }
        val sectionId = (activity as? FlipboardActivity)?.currentSection()?.meta?.remoteid ?: item.sectionID
        activity.startActivity(createDetailIntent(activity, item, sectionId, true, false, "item"))
    }

    /** The composer, posting to the section (the link's, else the given id). */
    @JvmStatic
    fun openCompose(activity: FlipboardActivity, sectionLink: FeedSectionLink?, sectionId: String?) {
        val intent = Intent(activity, ComposeActivity::class.java)
        intent.putExtra(EXTRA_SECTION_ID, sectionLink?.remoteid ?: sectionId)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun openSearch(activity: Activity, navFrom: String) {
        activity.startActivity(Intent(activity, SearchTabletActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom))
    }

    /** Finding people to follow is a search. */
    @JvmStatic
    fun openFindFriends(activity: Activity, uid: String, navFrom: String) {
        openSearch(activity, navFrom)
    }
}
