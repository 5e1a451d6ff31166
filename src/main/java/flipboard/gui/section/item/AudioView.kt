package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.audio.FLAudioManager

/** An audio item, showing whether it is playing. */
class AudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : BasicItemView(context, attrs) {
    private var flippingUI = false

    fun setFlippingUI(flippingUI: Boolean) {
        this.flippingUI = flippingUI
    }

    /** Shows the player's state when it is this view's item that plays. */
    fun updateAudioState(state: FLAudioManager.AudioState, item: FeedItem?) {
        sourceView.text = if (item != null && item == getItem()) state.name.toLowerCase() else getItem()?.sourceDomain
    }
}
