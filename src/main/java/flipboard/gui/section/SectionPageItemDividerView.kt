/*
 * Keeps the template, the full-bleed flag and the orientation, and redraws whenever they change.
 * onDraw reads all three and scales each area's fractional edges to the view's current size.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.gui.section.item.SectionViewHolder
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * Draws the hairlines between the items of a page, along the inner edges of the template's
 * areas; full-bleed pages get none.
 */
class SectionPageItemDividerView(context: Context) : View(context) {
    private val paint = Paint().apply {
        color = 0x33000000
        // The stroke is one pixel per density unit but never below 1 px, so density 0.75 gives 1
        // px and density 3 gives 3 px.
        strokeWidth = Math.max(1f, context.resources.displayMetrics.density)
    }
    private var template: SectionPageTemplate? = null
    private var fullBleed = false
    private var portrait = true

    fun setup(template: SectionPageTemplate, items: List<FeedItem>, holders: MutableList<SectionViewHolder>, fullBleed: Boolean) {
        this.template = template
        this.fullBleed = fullBleed
        invalidate()
    }

    fun setSubViewsOrientation(portrait: Boolean) {
        // Redraws only on a real change, since a template's areas differ between portrait and
        // landscape.
        if (this.portrait != portrait) {
            this.portrait = portrait
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val areas = template?.getAreas(portrait) ?: return
        // A single area has no inner edge, so nothing is drawn.
        if (fullBleed || areas.size < 2) {
            return
        }
        val w = width.toFloat()
        val h = height.toFloat()
        for (area in areas) {
            val x = area.getX(portrait)
            val y = area.getY(portrait)
            // Only an area not touching the left page edge gets a line there; at x 0.5 on a 1080
            // px wide view the line sits at 540 and runs down the area's height.
            if (x > 0f) {
                canvas.drawLine(w * x, h * y, w * x, h * (y + area.getHeight(portrait)), paint)
            }
            // In the same way, only an area below the top page edge gets a line across its width.
            if (y > 0f) {
                canvas.drawLine(w * x, h * y, w * (x + area.getWidth(portrait)), h * y, paint)
            }
        }
    }
}
