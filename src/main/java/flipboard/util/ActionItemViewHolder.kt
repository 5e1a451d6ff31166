/*
 * Builds one action-sheet row entirely in code, with no layout resource: a horizontal, vertically
 * centred LinearLayout holding a fixed-size icon, a weighted column of title over subtitle, a
 * check view that starts hidden, and an arrow view. The constructor only creates the views and
 * keeps references to them, and callers fill and show them afterwards.
 */
package flipboard.util

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.toolbox.AndroidUtil

/**
 * One row of an [ActionSheet]: icon, title over subtitle, check mark and arrow, built in code.
 */
class ActionItemViewHolder(parent: ViewGroup) {
    /**
     * itemView and rowView both hold the same LinearLayout, assigned at the end of init.
     */
    val itemView: View
    val rowView: View
    val iconView: ImageView
    val titleView: TextView
    val subtitleView: TextView
    val checkView: View
    val arrowView: View

    init {
        val context = parent.context
        // All spacing comes from 16 dp: 16 dp padding at the sides, half that (8 dp) at top and
        // bottom, and a 16 dp right margin after the icon.
        val padding = AndroidUtil.dpToPx(context, 16)
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(padding, padding / 2, padding, padding / 2)
        row.minimumHeight = AndroidUtil.dpToPx(context, 56)
        // The row itself takes clicks, so a listener set on rowView hears taps anywhere on it.
        row.isClickable = true
        row.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        iconView = ImageView(context)
        val iconSize = AndroidUtil.dpToPx(context, 24)
        row.addView(iconView, LinearLayout.LayoutParams(iconSize, iconSize).apply { rightMargin = padding })

        val texts = LinearLayout(context)
        texts.orientation = LinearLayout.VERTICAL
        titleView = TextView(context)
        titleView.textSize = 16f
        subtitleView = TextView(context)
        subtitleView.textSize = 13f
        texts.addView(titleView)
        texts.addView(subtitleView)
        // Width 0 with weight 1 gives the text column all the width the icon, check and arrow
        // leave, which pushes those to the right edge.
        row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val check = TextView(context)
        check.text = "\u2713"
        // GONE rather than INVISIBLE, so the hidden check takes no space until a caller shows it.
        check.visibility = View.GONE
        row.addView(check)
        checkView = check

        val arrow = TextView(context)
        arrow.text = "\u203A"
        arrow.textSize = 20f
        row.addView(arrow)
        arrowView = arrow

        itemView = row
        rowView = row
    }
}
