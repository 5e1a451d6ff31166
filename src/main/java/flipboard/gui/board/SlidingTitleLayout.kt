/*
 * Draws every page title of a TitleStripElements along one line and shifts the titles as the
 * ViewPager it listens to scrolls. setPager registers it as a page-change listener; onPageScrolled
 * stores the fractional position and redraws, while selection and state changes are ignored.
 * setElements supplies the titles and updateOffsets sets the alpha and offset for action elements.
 * Until setElements is called nothing is drawn.
 */
package flipboard.gui.board

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

/**
 * The strip of page titles above the home carousel. It follows the pager's scroll: the current
 * page's title sits in the middle, its neighbours to each side.
 */
class SlidingTitleLayout(context: Context, attrs: AttributeSet) : View(context, attrs), ViewPager.OnPageChangeListener {
    private var elements: TitleStripElements? = null
    private var scroll = 0f
    private var rubberBand = 0f
    private var titleAlpha = 1f
    private var titleOffset = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 14 * resources.displayMetrics.scaledDensity
        textAlign = Paint.Align.CENTER
    }

    fun setPager(pager: ViewPager) {
        pager.addOnPageChangeListener(this)
    }

    fun setElements(elements: TitleStripElements) {
        this.elements = elements
        invalidate()
    }

    /** rubberBand: scroll past the profile (< 0) or past the last section (> 0); the creator's title alpha and offset. */
    fun updateOffsets(rubberBand: Float, titleAlpha: Float, titleOffset: Float) {
        this.rubberBand = rubberBand
        this.titleAlpha = titleAlpha
        this.titleOffset = titleOffset
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is twice the text size, passed through resolveSize so an exact or at-most
        // parent spec still applies.
        val height = (paint.textSize * 2).toInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val elements = elements ?: return
        val step = width / 2f
        // Subtracting half of descent plus ascent (ascent is negative) centres the glyphs
        // vertically on the view's middle.
        val y = height / 2f - (paint.descent() + paint.ascent()) / 2
        for (i in 0 until elements.getElementCount()) {
            val title = elements.getPageTitle(i) ?: continue
            val action = elements.isActionElement(i)
            paint.color = if (action) Color.RED else Color.BLACK
            // The alpha is set after the colour because setting the colour also replaces the
            // alpha.
            paint.alpha = ((if (action) titleAlpha else 1f) * 255).toInt()
            // Titles sit half the view width apart. At scroll 2.0, title 2 is centred and titles 1
            // and 3 sit on the left and right edges; at scroll 2.5, titles 2 and 3 are each a
            // quarter-width from the centre.
            val x = width / 2f + (i - scroll) * step + elements.getElementOffsetPixels(i) + if (action) titleOffset else 0f
            canvas.drawText(title.toString(), x, y, paint)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        scroll = position + positionOffset
        invalidate()
    }

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
