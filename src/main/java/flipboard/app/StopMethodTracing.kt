/*
 * Ends the method trace started in FlipboardApplicationHelper's init, then confirms it with a
 * toast.
 */
package flipboard.app

import android.os.Debug
import android.widget.Toast

object StopMethodTracing : Runnable {
    override fun run() {
        Debug.stopMethodTracing()
        Toast.makeText(FlipboardApplicationHelper.appContext, "Trace done!", Toast.LENGTH_LONG).show()
    }
}
