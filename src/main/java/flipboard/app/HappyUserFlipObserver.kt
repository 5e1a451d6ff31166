package flipboard.app

import flipboard.app.flipping.FlipUtil
import flipboard.toolbox.Observer
import flipboard.util.HappyUser

object HappyUserFlipObserver : Observer<Any?, Any?, Any?> {
    override fun notify(source: Any?, message: Any?, extra: Any?) {
        // A null message is ignored. Anything that is not a FlipUtil.FlippingMessages fails the
        // cast.
        if (message as FlipUtil.FlippingMessages? == FlipUtil.FlippingMessages.flipStarted) {
            HappyUser.recordFlip()
        }
    }
}
