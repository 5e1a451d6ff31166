/*
 * Draws a round badge: a filled circle with a white outline, with the ImageView's icon drawn on
 * top. The icon and fill color both come from the AttributionType passed to setAttribution. Each
 * of the three constructors builds the same two anti-aliased paints, taking the outline width from
 * a dimension resource. onDraw paints the fill, then the outline, then lets ImageView draw the
 * icon over them.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.ImageView
import flipboard.app.R

/**
 * A small circular badge.
 */
class AttributionBadgeView : ImageView {

    private val fillPaint: Paint
    private val strokePaint: Paint

    /**
     * Pairs the icon drawable with the color resource used to fill the circle behind it.
     */
    enum class AttributionType constructor(@DrawableRes val iconResId: Int, @ColorRes val colorResId: Int) {
        ADD(R.drawable.icon_attribution_add, R.color.buttonbar_badge_blue),
        LIKE(R.drawable.icon_attribution_like, R.color.buttonbar_badge_blue),
        TWEET(R.drawable.icon_attribution_tweet, R.color.social_twitter)
    }

    constructor(context: Context) : super(context) {
        fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        strokePaint = Paint()
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        // The outline width is in pixels, and onDraw subtracts it from the diameter so the outline
        // stays inside the view.
        strokePaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.buttonbar_badge_border).toFloat()
        strokePaint.isAntiAlias = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        strokePaint = Paint()
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.buttonbar_badge_border).toFloat()
        strokePaint.isAntiAlias = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
        strokePaint = Paint()
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.buttonbar_badge_border).toFloat()
        strokePaint.isAntiAlias = true
    }

    fun setAttribution(type: AttributionType) {
        setImageResource(type.iconResId)
        // fillPaint gets no color in the constructors, so until this is called the circle uses the
        // Paint's default color.
        fillPaint.color = ContextCompat.getColor(context, type.colorResId)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // The stroke is centered on the circle's edge, so removing its full width from the
        // diameter keeps it within bounds. For example, width 40, height 30 and stroke 4 give r =
        // (30 - 4) / 2 = 13, and the outer edge of the stroke lands at 15, exactly half the
        // height.
        val r = (Math.min(width, height) - strokePaint.strokeWidth) / 2f
        canvas.drawCircle(cx, cy, r, fillPaint)
        canvas.drawCircle(cx, cy, r, strokePaint)
        // Called after both circles are drawn, so the icon appears on top of the badge.
        super.onDraw(canvas)
    }
}
