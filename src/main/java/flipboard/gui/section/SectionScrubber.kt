package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * The page scrubber under a section on phones: a seek bar over the pages between a label for the
 * first page and one for the last. Dragging it reports the chosen page to [scrubberListener].
 */
class SectionScrubber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun interface ScrubberListener {
        fun onScrubbedTo(position: Int)
    }

    var scrubberListener: ScrubberListener? = null

    private val leftLabel = TextView(context)
    private val rightLabel = TextView(context)
    private val seekBar = SeekBar(context)

    var numberOfPages: Int = 0
        set(value) {
            field = value
            seekBar.max = Math.max(0, value - 1)
            rightLabel.text = value.toString()
        }

    var position: Int = 0
        set(value) {
            field = value
            seekBar.progress = value
        }

    /** The height the bar itself needs, which the page keeps free below its items. */
    val measuredChildHeight: Int
        get() = measuredHeight

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        leftLabel.text = "1"
        addView(leftLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    scrubberListener?.onScrubbedTo(progress)
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    fun setLeftLabelClick(listener: View.OnClickListener) {
        leftLabel.setOnClickListener(listener)
    }

    fun setRightLabelClick(listener: View.OnClickListener) {
        rightLabel.setOnClickListener(listener)
    }

    /** Draws the scrubber at its place on a page's canvas, faded to [alpha] (0..255). */
    fun drawWithScrubber(canvas: Canvas, alpha: Int) {
        val save = canvas.saveLayerAlpha(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), alpha)
        canvas.translate(left.toFloat(), top.toFloat())
        draw(canvas)
        canvas.restoreToCount(save)
    }
}
