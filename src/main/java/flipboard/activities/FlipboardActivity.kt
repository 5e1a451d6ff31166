package flipboard.activities

import android.support.v7.app.AppCompatActivity
import flipboard.util.Log

/**
 * Base activity of the app's screens.
 */
open class FlipboardActivity : AppCompatActivity() {
    companion object {
        @JvmField
        val log: Log = Log.getLog("activities")
    }
}
