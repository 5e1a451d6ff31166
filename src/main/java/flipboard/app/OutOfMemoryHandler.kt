package flipboard.app

import flipboard.util.FlipboardUtil
import flipboard.util.Load
import flipboard.util.reportError

import rx.functions.Action1

object OutOfMemoryHandler : Action1<Any> {
    override fun call(o: Any?) {
        // The argument must be an OutOfMemoryError, or the cast throws. Memory is freed before the
        // error is reported.
        val e = o as OutOfMemoryError
        Load.freeMemory()
        val e1: Throwable = e
        val severity = FlipboardUtil.ErrorSeverity.INFO
        reportError(e1, severity, "Trying to avoid crash")
    }
}
