/*
 * Writes an item's image into the shared MediaStore images collection on the io scheduler, then
 * reports the outcome on the main thread.
 */
package flipboard.util

import android.app.Activity
import android.content.ContentValues
import android.provider.MediaStore
import android.widget.Toast
import flipboard.model.FeedItem
import flipboard.service.Section
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Saves an item's image to the device's pictures.
 */
object ImageSave {
    @JvmStatic
    fun saveImage(activity: Activity, item: FeedItem, section: Section) {
        // Items without an available image URL are skipped silently.
        val url = item.availableImage?.image ?: return
        rx.Observable.fromCallable {
            // Blocks the io thread until Download emits, then takes the bytes from the first
            // element of the pair.
            val bytes = Download.get(url).toBlocking().first().first
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, (item.id ?: "image") + ".jpg")
            values.put(MediaStore.Images.Media.TITLE, item.title ?: section.getTitle())
            val resolver = activity.contentResolver
            // A failure here, or in the download or the write, goes to the error callback and is
            // reported as a warning; success shows a short toast.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw IllegalStateException("no media store")
            resolver.openOutputStream(uri)!!.use { it.write(bytes) }
            uri
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ Toast.makeText(activity, android.R.string.ok, Toast.LENGTH_SHORT).show() },
                        { e -> reportError(e, FlipboardUtil.ErrorSeverity.WARNING, "save image") })
    }
}
