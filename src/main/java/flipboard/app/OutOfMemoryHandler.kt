package flipboard.app

import flipboard.util.FlipboardUtil
import flipboard.util.Load
import flipboard.util.reportError

import rx.functions.Action1

object OutOfMemoryHandler : Action1<Any> {
    override fun call(error: Any?) {
        // Load passes the OutOfMemoryError it caught. Memory is freed before the error is
        // reported.
        val e = error as OutOfMemoryError
        Load.freeMemory()
        reportError(e, FlipboardUtil.ErrorSeverity.INFO, "Trying to avoid crash")
    }
}
