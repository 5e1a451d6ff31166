/*
 * When the user confirms, asks the content server to remove the user from a magazine's
 * contributors. The POST runs on OkHttp's own thread. Both outcomes are handed to the main thread
 * before the observer hears of them.
 */
package flipboard.gui.section

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.json.JsonSerializationWrapper
import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * The answer to "stop contributing to this magazine": on confirm, asks the content server to take
 * the user off the magazine's contributors and tells [RemoveSelfResultObserver] how it went.
 */
class LeaveMagazineDialogListener(val activity: FlipboardActivity, val section: Section, private val magazineTarget: String,
                                  val magazine: Magazine) : flipboard.gui.dialog.FLDialogAdapter() {

    override fun onPositiveButtonClicked(dialog: DialogFragment) {
        val observer = RemoveSelfResultObserver(this)
        val request = Request.Builder()
                .url(FlapClient.baseUrl() + "magazines/leave")
                .post(FormBody.Builder().add("target", magazineTarget).build())
                .build()
        FlapClient.httpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network error reports the exception's message, which may be null.
                FlipboardManager.runOnMainThread { observer.notifyFailure(e.message) }
            }

            // Any HTTP response lands here. Success needs a parsed body whose success flag is
            // true; otherwise the failure carries the server's errormessage, or null when the body
            // or its parse result is null.
            override fun onResponse(call: Call, response: Response) {
                val answer = response.body()?.string()
                val result = answer?.let { JsonSerializationWrapper.fromJson(it, FlapClient.FlapResponse::class.java) }
                FlipboardManager.runOnMainThread {
                    if (result != null && result.success) observer.notifySuccess(null) else observer.notifyFailure(result?.errormessage)
                }
            }
        })
    }
}
