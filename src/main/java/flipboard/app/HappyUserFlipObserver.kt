package flipboard.app

import flipboard.app.flipping.FlipUtil
import flipboard.toolbox.Observer
import flipboard.util.HappyUser

object HappyUserFlipObserver : Observer<Any?, Any?, Any?> {
    override fun notify(source: Any?, message: Any?, extra: Any?) {
        // FlipUtil tells of each flip's start and end; a flip is recorded once, when it starts.
        if (message == FlipUtil.FlippingMessages.flipStarted) {
            HappyUser.recordFlip()
        }
    }
}
