package flipboard.gui.board

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R

/**
 * Full-screen splash shown over the home carousel to existing users on their first session of
 * the new home. Continuing (or back) removes it and runs onDone.
 */
class SplashPagePresenter(val activity: FlipboardActivity, private val onDone: () -> Unit) {
    val view: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.WHITE)
        isClickable = true
        addView(TextView(activity).apply { setText(R.string.splash_page_title) })
        addView(Button(activity).apply {
            setText(R.string.next_button)
            setOnClickListener { dismiss() }
        })
    }

    val onBackPressedListener = object : FlipboardActivity.OnBackPressedListener {
        override fun onBackPressed(): Boolean {
            dismiss()
            return true
        }
    }

    private fun dismiss() {
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        activity.removeOnBackPressedListener(onBackPressedListener)
        onDone()
    }
}
