/*
 * Builds a bottom sheet dialog with a title, a message and an end-aligned row of buttons. Callers
 * create it through the companion factories, set buttons and an optional cancel listener, then
 * call show(). Each button setter reuses its button once it exists, so setting a label twice
 * updates that button instead of adding another. The alias setters all map onto the primary or the
 * secondary button.
 */
package flipboard.gui

import android.app.Activity
import android.support.annotation.StringRes
import android.support.design.widget.BottomSheetDialog
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Bottom "education" sheet: a title, a message and up to two buttons. Any button closes the sheet
 * after running its action; closing it otherwise runs the cancel listener.
 */
class EduSheet private constructor(val activity: Activity, title: CharSequence, message: CharSequence) {
    private val dialog = BottomSheetDialog(activity)
    private val buttons = LinearLayout(activity)
    private var primaryButton: Button? = null
    private var secondaryButton: Button? = null
    /**
     * Kept in a field so the cancel listener installed in init picks up a listener set later.
     */
    private var onCancel: (() -> Unit)? = null

    init {
        // 16dp in pixels, e.g. 32 px at density 2.0.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(padding, padding, padding, padding)
        val titleView = TextView(activity)
        titleView.textSize = 20f
        titleView.text = title
        val messageView = TextView(activity)
        messageView.text = message
        buttons.gravity = Gravity.END
        content.addView(titleView)
        content.addView(messageView)
        content.addView(buttons)
        dialog.setContentView(content)
        // Android runs the cancel listener on back press or an outside tap, not on dismiss(), so a
        // button press never also triggers onCancel.
        dialog.setOnCancelListener { onCancel?.invoke() }
    }

    /** The sheet's plain style; it has no other. */
    fun useDefaultStyle() {}

    fun setPrimaryButton(@StringRes label: Int, listener: () -> Unit) {
        primaryButton = button(primaryButton, label, listener)
    }

    /**
     * With the default no-op listener, the button only closes the sheet.
     */
    fun setSecondaryButton(@StringRes label: Int, listener: () -> Unit = {}) {
        secondaryButton = button(secondaryButton, label, listener)
    }

    fun setPositiveButton(@StringRes label: Int, listener: () -> Unit) = setPrimaryButton(label, listener)

    fun setNegativeButton(@StringRes label: Int) = setSecondaryButton(label)

    fun addButton(@StringRes label: Int, listener: () -> Unit) = setPrimaryButton(label, listener)

    fun setCancelLabel(@StringRes label: Int) = setSecondaryButton(label)

    fun setOnCancelListener(listener: () -> Unit) {
        onCancel = listener
    }

    fun show() {
        dialog.show()
    }

    private fun button(old: Button?, label: Int, listener: () -> Unit): Button {
        // A new button is inserted at index 0, so the newest one comes first in the row; e.g.
        // setting primary and then secondary shows secondary before primary.
        val button = old ?: Button(activity).also { buttons.addView(it, 0) }
        button.setText(label)
        button.setOnClickListener {
            // The sheet is dismissed before the listener runs.
            dialog.dismiss()
            listener()
        }
        return button
    }

    companion object {
        /**
         * JvmStatic and JvmOverloads let Java code call EduSheet.create with or without the
         * trailing flag.
         */
        @JvmStatic
        @JvmOverloads
        fun create(activity: Activity, title: CharSequence, message: CharSequence, ignoreNightMode: Boolean = false): EduSheet =
                EduSheet(activity, title, message)

        /**
         * getText keeps any styling in the string resources.
         */
        @JvmStatic
        @JvmOverloads
        fun create(activity: Activity, @StringRes titleRes: Int, @StringRes messageRes: Int, ignoreNightMode: Boolean = false): EduSheet =
                EduSheet(activity, activity.getText(titleRes), activity.getText(messageRes))
    }
}
