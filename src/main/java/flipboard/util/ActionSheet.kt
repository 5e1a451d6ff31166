/*
 * Builds a bottom-sheet menu inside a BottomSheetDialog through chained builder calls. The
 * constructor inflates a root layout, and its container receives dividers, action rows, messages
 * and custom views in the order they are added. Only action rows and custom views raise the
 * counter that show() checks. Each action row gets a listener that disables every row, optionally
 * dismisses the dialog and then runs the caller's callback. The root layout becomes the dialog
 * content only in show(), so rows should be added before that call.
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.bindColor
import butterknife.bindDimen
import flipboard.app.R
import flipboard.gui.IconButton
import flipboard.toolbox.setOrHide
import flipboard.toolbox.setTextOrGone

@Suppress("MemberVisibilityCanBePrivate")
class ActionSheet(private val context: Context) {
    /**
     * Counts rows added by addAction and addCustomView only; dividers and messages leave it
     * unchanged, so a sheet holding just a message and a divider still has a count of 0 and is not
     * shown.
     */
    private var actionCount = 0

    /**
     * Click handler for one action row. Besides the holder, sheet, callback and close flag, it
     * receives the row's title, colors, icons and arrow flag, though onClick reads none of them.
     */
    private class ActionItemClickListener(
            private val holder: ActionItemViewHolder,
            private val actionSheet: ActionSheet,
            private val onActionClick: (ActionItemViewHolder) -> Unit,
            private val closeOnClick: Boolean,
            private val title: CharSequence,
            @ColorInt private val titleColor: Int,
            private val subtitle: CharSequence?,
            @ColorInt private val subtitleColor: Int,
            private val rightIcon: Drawable?,
            private val icon: Drawable?,
            @ColorInt private val iconColor: Int,
            private val showArrow: Boolean
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            val actionView = actionSheet.actionView
            // Replaces the listener on every child of the container, dividers and messages
            // included, with a no-op, so a second tap on any row after the first does nothing.
            for (index in 0 until actionView.childCount) {
                actionView.getChildAt(index).setOnClickListener {
                    // noop
                }
            }
            if (closeOnClick) {
                actionSheet.dialog.dismiss()
            }
            // The callback runs after the optional dismiss, so it sees the dialog already closing
            // when closeOnClick is true.
            onActionClick(holder)
        }
    }

    /**
     * Resource values are read through delegates from the context given to the constructor; the
     * text and icon defaults also serve as default arguments of addAction.
     */
    private val dividerHeight: Int by context.bindDimen(R.dimen.divider_height)
    private val dividerSideMargin: Int by context.bindDimen(R.dimen.card_side_margin)

    private val dividerDefaultColor: Int by context.bindColor(R.color.gray_4)
    private val textDefaultColor: Int by context.bindColor(R.color.primary_text_color)
    private val iconDefaultColor: Int by context.bindColor(R.color.primary_text_color)

    /**
     * Public so callers can reach the dialog directly; the click listener dismisses it, and
     * setConfirmClickListener adds an on-show listener to it.
     */
    val dialog: BottomSheetDialog = BottomSheetDialog(context)
    /**
     * Inflated with no parent, so root layout params are ignored until show() sets it as dialog
     * content.
     */
    private val rootView: ViewGroup = LayoutInflater.from(context).inflate(R.layout.actionsheet_layout, null) as ViewGroup
    private val actionView: ViewGroup = rootView.findViewById<ViewGroup>(R.id.actionsheet_container)!!
    private val confirmButton: IconButton = rootView.findViewById<IconButton>(R.id.actionsheet_confirm)!!

    companion object {
        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }

    fun addDivider(): ActionSheet {
        val divider = View(context)
        divider.setBackgroundColor(dividerDefaultColor)

        // A full-width line of divider height, inset on both sides by the card side margin.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight)
        params.leftMargin = dividerSideMargin
        params.rightMargin = dividerSideMargin

        actionView.addView(divider, params)
        return this
    }

    /**
     * @param title                  Actions with a blank title are not added.
     * @param closeOnClick           Whether the action sheet will close when the action is clicked.
     * @param onActionClickListener  Callback for a click on the action.
     */
    fun addAction(title: CharSequence,
                  subtitle: CharSequence? = null,
                  @ColorInt titleColor: Int = textDefaultColor,
                  @ColorInt subtitleColor: Int = textDefaultColor,
                  icon: Drawable? = null,
                  @ColorInt iconColor: Int = iconDefaultColor,
                  closeOnClick: Boolean = true,
                  onActionClickListener: (ActionItemViewHolder) -> Unit): ActionSheet {
        // Public entry point with no arrow and no trailing icon; a blank title returns the sheet
        // unchanged, as the private overload does.
        return addAction(
                title,
                subtitle,
                titleColor,
                subtitleColor,
                icon,
                iconColor,
                false,
                null,
                closeOnClick,
                onActionClickListener)
    }

    /**
     * A resource id of 0 means absent for every resource parameter here. The drawable from iconRes
     * becomes the leading icon, while icon becomes the trailing drawable beside the title.
     */
    fun addActionRes(@StringRes titleRes: Int,
                     @StringRes subtitleRes: Int = 0,
                     @DrawableRes iconRes: Int = 0,
                     @ColorRes iconColorRes: Int = 0,
                     showArrow: Boolean = false,
                     icon: Drawable? = null,
                     closeOnClick: Boolean = true,
                     onActionClickListener: (ActionItemViewHolder) -> Unit): ActionSheet {
        // A missing title skips the row before any lookup, the same outcome as a blank title in
        // the private overload.
        if (titleRes == 0) {
            return this
        }

        val title = context.resources.getString(titleRes)
        val subtitle = if (subtitleRes != 0) context.resources.getString(subtitleRes) else null

        return addAction(
                title,
                subtitle,
                textDefaultColor,
                textDefaultColor,
                if (iconRes != 0) ContextCompat.getDrawable(context, iconRes) else null,
                if (iconColorRes != 0) ContextCompat.getColor(context, iconColorRes) else iconDefaultColor,
                showArrow,
                icon,
                closeOnClick,
                onActionClickListener)
    }

    /**
     * Shared builder behind both public add methods: it makes the row's holder, wires the click
     * listener, fills the views, attaches the row and counts it.
     */
    private fun addAction(title: CharSequence,
                          subtitle: CharSequence?,
                          @ColorInt titleColor: Int,
                          @ColorInt subtitleColor: Int,
                          icon: Drawable?,
                          @ColorInt iconColor: Int,
                          showArrow: Boolean,
                          rightIcon: Drawable?,
                          closeOnClick: Boolean,
                          onActionClickListener: (ActionItemViewHolder) -> Unit): ActionSheet {
        if (title.isBlank()) {
            return this
        }

        // The holder is built with the container passed in; the row is attached further down by
        // addView.
        val holder = ActionItemViewHolder(actionView)

        holder.itemView.setOnClickListener(ActionItemClickListener(
                holder,
                this,
                onActionClickListener,
                closeOnClick,
                title,
                titleColor,
                subtitle,
                subtitleColor,
                rightIcon,
                icon,
                iconColor,
                showArrow))

        holder.titleView.text = title
        holder.titleView.setTextColor(titleColor)

        holder.subtitleView.setTextOrGone(subtitle)
        holder.subtitleView.setTextColor(subtitleColor)

        // setCompoundDrawables draws the drawable at its existing bounds, so rightIcon needs its
        // bounds set before it is passed in.
        if (rightIcon != null) {
            holder.titleView.setCompoundDrawables(null, null, rightIcon, null)
            holder.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.keyline_1)
        }

        holder.iconView.setOrHide(icon)
        // The color filter is applied even when no icon is given.
        holder.iconView.setColorFilter(iconColor)

        holder.arrowView.visibility = if (showArrow) View.VISIBLE else View.GONE

        actionView.addView(holder.itemView)

        // Counted only after the row is attached, so a blank title neither adds a row nor counts.
        actionCount++

        return this
    }

    /**
     * Inflated against the container for its layout params but attached only by the explicit
     * addView; it adds no action to the count.
     */
    fun addMessage(@StringRes messageRes: Int): ActionSheet {
        val view = LayoutInflater.from(context).inflate(R.layout.actionsheet_message, actionView, false) as TextView
        view.setText(messageRes)
        actionView.addView(view)

        return this
    }

    /**
     * Reveals the confirm button and wires it. This replaces any earlier on-show listener on the
     * dialog and must come before show() to take effect.
     */
    fun setConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        confirmButton.visibility = View.VISIBLE
        confirmButton.setOnClickListener(onConfirmClickListener)

        // On show, the bottom sheet inside the dialog is set to fully expanded instead of its
        // collapsed peek height, so the whole sheet, confirm button included, is on screen.
        dialog.setOnShowListener {
            BottomSheetBehavior.from(dialog.findViewById<View>(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    /**
     * Counts as an action, so a sheet holding only custom views can still be shown.
     */
    fun addCustomView(view: View): ActionSheet {
        actionView.addView(view)
        actionCount++
        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    /**
     * Returns a view carrying the container's layout params but not attached to it; pass it to
     * addCustomView to add it.
     */
    fun inflateActionView(@LayoutRes layoutResId: Int): View {
        return LayoutInflater.from(context).inflate(layoutResId, actionView, false)
    }

    /**
     * Refuses to show an empty sheet: with a zero count it reports the state at INFO severity and
     * returns without touching the dialog.
     */
    fun show() {
        if (actionCount <= 0) {
            reportError(IllegalStateException("Must add at least one action."),
                    FlipboardUtil.ErrorSeverity.INFO, "Displaying action sheet with zero actions")
            return
        }
        // The content is set here rather than in the constructor, so it picks up every row added
        // up to this point.
        dialog.setContentView(rootView)
        dialog.show()
    }
}
