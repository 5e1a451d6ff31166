package flipboard.gui.section

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Tapping rows of the dialog on screen. */
object SectionTestSupport {
    /** Taps the row of the latest dialog that shows the given text. */
    fun tapRow(text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val row = find(ShadowDialog.getLatestDialog().window!!.decorView, text) ?: throw AssertionError("no row \"$text\"")
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> clickable(view)
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun clickable(view: View): View {
        var v: View = view
        while (!v.isClickable && v.parent is View) v = v.parent as View
        return v
    }
}

/** Logs a seed account in, with no items counted as seen yet. */
fun logIn(email: String, password: String) {
    flipboard.service.FlipboardManager.logOutUser()
    flipboard.service.FlipboardManager.clearUserData()
    val login = flipboard.service.FlapClient.getClient().login(email, password).toBlocking().first()
    flipboard.service.FlipboardManager.instance.loginUser(login.userid, login.token, login.result)
}

/** The views under root (itself included) that pass the test. */
fun views(root: View, test: (View) -> Boolean): List<View> =
        (if (test(root)) listOf(root) else emptyList()) +
                ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), test) } } ?: emptyList())

/** The section shown by a presenter on a new screen, as the program shows it; the header group (the favourite cover) first when given. */
fun showSection(section: flipboard.service.Section, headerGroup: Group? = null, navFrom: String = "layout"): Pair<flipboard.activities.FlipboardActivity, SectionViewPresenter> {
    val activity = org.robolectric.Robolectric.buildActivity(flipboard.activities.FlipboardActivity::class.java).setup().get()
    val presenter = SectionViewPresenter(navFrom, true, section, null, false, false, true, headerGroup) { activity }
    activity.setContentView(presenter.contentView)
    presenter.initialize(null)
    return Pair(activity, presenter)
}

/** Logged out once the screens earlier tests left have settled (their fetches count items as seen), with nothing seen yet. */
fun logOutSettled() {
    flipboard.service.FlipboardManager.logOutUser()
    val end = System.currentTimeMillis() + 2000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    flipboard.service.FlipboardManager.clearUserData()
}
