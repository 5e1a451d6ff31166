package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.toolbox.Format
import flipboard.util.Log

// Pages and intent keys of the home carousel. The profile page is always first and cover stories
// second; favourite sections follow and the board creator is last.

const val PROFILE_PAGE_POSITION = 0
const val COVER_STORIES_PAGE_POSITION = 1

const val NAV_FROM_EXTRA = "extra_nav_from"
const val EXTRA_NAV_ACTION = "extra_nav_action"
const val EXTRA_NAV_ACTION_SECTION_ID = "extra_nav_action_section_id"
const val NAV_ACTION_NOTIFICATIONS = "notifications"
const val NAV_ACTION_PROFILE = "profile"
const val NAV_ACTION_SECTION = "section"
const val NAV_ACTION_CREATE_BOARD = "create_board"

/** elapsedRealtime of the last refresh of the user data cache from the home carousel. */
var lastUserCacheRefresh: Long = 0

val homeCarouselLog: Log = Log.getLog("homecarousel")

fun profilePosition() = PROFILE_PAGE_POSITION

fun coverStoriesPosition() = COVER_STORIES_PAGE_POSITION

/** The favourites limit was reached while adding the section titled title to home. */
fun showMaxFavoritesError(activity: FlipboardActivity, title: String?) {
    val dialog = FLAlertDialogFragment()
    dialog.setTitle(activity.getString(R.string.max_favorites_title))
    dialog.setMessage(Format.format(activity.getString(R.string.max_favorites_message), title ?: ""))
    dialog.setPositiveButton(R.string.ok)
    dialog.show(activity, "max_favorites")
}
