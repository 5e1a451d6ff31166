/*
 * Both methods send one request through FlapClient and change the local user only when the
 * response reports success. deleteRemote reports any failure as an error toast on the given
 * activity. resetCover does no UI work and passes every outcome, success or failure, to the
 * caller's observer. resetCover runs the request on the io scheduler.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Flap
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.applySchedulers
import rx.Subscriber
import rx.schedulers.Schedulers

/**
 * Changes to a user's magazine on the content server: deleting it and resetting its cover.
 */
object ShareHelper {
    @JvmField
    val log: Log = Log.getLog("share")

    /** Deletes the magazine on the server; once done the user no longer has it. */
    @JvmStatic
    fun deleteRemote(activity: FlipboardActivity, target: String?) {
        FlapClient.getClient().deleteMagazine(target)
                .applySchedulers()
                .subscribe(object : ObserverAdapter<FlipboardBaseResponse>() {
                    override fun onNext(response: FlipboardBaseResponse) {
                        if (response.success) {
                            val user = FlipboardManager.instance.getUser()
                            // The magazine is found by the same target that was sent to the
                            // server; if the user no longer has it locally, nothing changes.
                            val magazine = user.getMagazineByTarget(target)
                            if (magazine != null) {
                                // The filter compares by reference (!==), so only this exact
                                // magazine object is dropped from the new list.
                                user.updateMagazines(user.getMagazines().filter { it !== magazine })
                                // The user's section for this magazine is removed too, found by
                                // the magazine's remoteid; if there is none, only the list
                                // changes.
                                user.getSectionById(magazine.remoteid)?.let { user.removeSection(it) }
                            }
                        } else {
                            // The server's own message is shown when it sent one; otherwise the
                            // generic edit-error string is used.
                            activity.toaster.showError(response.errormessage ?: activity.getString(R.string.magazine_edit_error))
                        }
                    }

                    override fun onError(e: Throwable) {
                        // On a network or parsing failure the user's magazines are left as they
                        // were.
                        activity.toaster.showError(activity.getString(R.string.magazine_edit_error))
                    }
                })
    }

    /** Makes the image of the magazine's newest item its cover; the observer hears the new cover. */
    @JvmStatic
    fun resetCover(magazine: Magazine, observer: Flap.TypedResultObserver<Map<String?, String?>>) {
        FlapClient.getClient().resetMagazineCover(magazine.magazineTarget)
                .subscribeOn(Schedulers.io())
                .subscribe(object : Subscriber<FlapClient.CoverResponse>() {
                    override fun onNext(response: FlapClient.CoverResponse) {
                        val result = response.result
                        if (response.success && result != null) {
                            // If the result map has no "imageURL" key, the magazine's image is set
                            // to null.
                            magazine.imageURL = result["imageURL"]
                            // The user is updated before the observer is told, so the observer
                            // already sees the new cover on the user's magazine.
                            FlipboardManager.instance.getUser().updateMagazine(magazine)
                            observer.notifySuccess(result)
                        } else {
                            // errormessage may be null; it is passed on unchanged.
                            observer.notifyFailure(response.errormessage)
                        }
                    }

                    override fun onError(e: Throwable) {
                        // An exception without a message falls back to its toString, so the
                        // observer always gets some text.
                        observer.notifyFailure(e.message ?: e.toString())
                    }

                    // Subscriber requires this callback, and completion needs no work once onNext
                    // has handled the response.
                    override fun onCompleted() {}
                })
    }
}
