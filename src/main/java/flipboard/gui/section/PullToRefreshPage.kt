package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R

/**
 * The over-flip page before the first page (pull to refresh) or after the last one (load more):
 * it says what letting go will do once the pull is far enough.
 */
class PullToRefreshPage @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    @StringRes private var stateNotOverFlipTextId = R.string.pull_to_refresh
    @StringRes private var stateOverFlipTextId = R.string.release_to_refresh
    private var willRefresh = false
    private val label = TextView(context)

    init {
        label.gravity = Gravity.CENTER
        label.setTextColor(Color.WHITE)
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        label.setText(stateNotOverFlipTextId)
    }

    fun setWillRefresh(willRefresh: Boolean) {
        this.willRefresh = willRefresh
        label.setText(if (willRefresh) stateOverFlipTextId else stateNotOverFlipTextId)
    }

    fun setStateNotOverFlipTextId(@StringRes id: Int) {
        stateNotOverFlipTextId = id
        setWillRefresh(willRefresh)
    }

    fun setStateOverFlipTextId(@StringRes id: Int) {
        stateOverFlipTextId = id
        setWillRefresh(willRefresh)
    }
}
