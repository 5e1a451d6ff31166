@file:JvmName("ViewUtil")

package flipboard.toolbox

import android.content.Intent
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** Shows the text, or hides the view (GONE) when there is none. */
fun TextView.setTextOrGone(text: CharSequence?) {
    if (text.isNullOrEmpty()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}

/** Shows the drawable, or hides the view (GONE) when there is none. */
fun ImageView.setOrHide(drawable: Drawable?) {
    if (drawable == null) {
        visibility = View.GONE
    } else {
        setImageDrawable(drawable)
        visibility = View.VISIBLE
    }
}

/** Draws the image through the given matrix. */
fun ImageView.applyImageMatrix(matrix: Matrix) {
    scaleType = ImageView.ScaleType.MATRIX
    imageMatrix = matrix
}

/**
 * The string extra, or null when it is missing or the extras cannot be read (an intent from
 * another app may carry a Parcelable this app cannot unmarshal).
 */
fun Intent.safeStringExtra(name: String): String? {
    return try {
        getStringExtra(name)
    } catch (e: RuntimeException) {
        null
    }
}
