package flipboard.gui.board

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.util.OnboardingTracker
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Logs a seed account in, its favourites synced, onboarding done; and waits on the main looper. */
internal object HomeTestSupport {
    fun logIn(email: String, password: String) {
        FlipboardManager.logOutUser()
        val login = FlapClient.getClient().login(email, password).toBlocking().first()
        FlipboardManager.instance.loginUser(login.userid, login.token, login.result)
        FlipboardManager.instance.getUser().syncSections()
        await { FlipboardManager.instance.getUser().getSections().isNotEmpty() }
        OnboardingTracker.setState(3)
    }

    /** Taps the row of the sheet on screen that shows the given text. */
    fun tapRow(text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val rows = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.actionsheet_container)!!
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { text in texts(it) }
                ?: throw AssertionError("no row \"$text\" in " + (0 until rows.childCount).map { texts(rows.getChildAt(it)) })
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds, telling the state. */
    @JvmOverloads
    fun await(state: () -> Any? = { null }, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not reached: " + state())
    }
}
