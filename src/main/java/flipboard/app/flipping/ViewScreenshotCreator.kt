package flipboard.app.flipping

import rx.functions.Action1

/**
 * Takes view screenshots for flip animations; failures go to [errorHandler].
 */
object ViewScreenshotCreator {
    @JvmStatic
    var errorHandler: Action1<Throwable>? = null
}
