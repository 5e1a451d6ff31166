/*
 * A fluent image loader: Load holds options chosen per builder (circle crop, placeholder), Request
 * adds the URL, scale type and target size, and into or asObservable start the load. A fetch reads
 * content: and file: URIs through the content resolver and other URLs through Download. It then
 * decodes, optionally scales and circle-crops, and caches the bitmap in a shared LruCache keyed by
 * URL plus options. A weak map from each view to the URL it last asked for lets stale results be
 * dropped when a view is reused.
 */
package flipboard.util

import android.content.Context
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.LruCache
import android.widget.ImageView
import flipboard.model.Image
import rx.Observable
import rx.Scheduler
import rx.functions.Action1
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Loads remote images into views: `Load.with(context).placeholder(...).load(url).into(view)`.
 * Bytes come through [Download] (and its disk cache); decoded bitmaps are kept in memory.
 */
class Load private constructor(private val context: Context) {
    /**
     * These options are shared by every Request made from this Load, and Request.placeholder
     * writes the same placeholderRes field.
     */
    private var circle = false
    private var placeholderRes = 0
    private var placeholderDrawable: Drawable? = null

    fun circleCrop(): Load = apply { circle = true }

    fun placeholder(res: Int): Load = apply { placeholderRes = res }

    fun placeholder(drawable: Drawable?): Load = apply { placeholderDrawable = drawable }

    fun load(url: String?): Request = Request(url)

    fun load(image: Image?): Request = Request(image?.image)

    /**
     * Declared inner so that it reads the outer Load's context, circle and placeholder settings.
     */
    inner class Request internal constructor(private var url: String?) {
        private var scaleType: ImageView.ScaleType? = null
        private var width = 0
        private var height = 0

        fun centerInside(): Request = apply { scaleType = ImageView.ScaleType.CENTER_INSIDE }

        fun centerCrop(): Request = apply { scaleType = ImageView.ScaleType.CENTER_CROP }

        fun fit(): Request = apply { scaleType = ImageView.ScaleType.FIT_CENTER }

        fun placeholder(res: Int): Request = apply { placeholderRes = res }

        /** The image's URL, when it has one. */
        fun withImage(image: Image?): Request = apply { image?.image?.let { url = it } }

        /** Used when no other URL was given. */
        fun fallbackUrl(fallback: String?): Request = apply { if (url == null) url = fallback }

        fun size(width: Int, height: Int): Request = apply {
            this.width = width
            this.height = height
        }

        /** The decoded bitmap, fetched on the scheduler. */
        fun asObservable(scheduler: Scheduler): Observable<Bitmap> {
            // The URL is copied now, so later withImage or fallbackUrl calls on this Request do
            // not change a load that is already built.
            val source = url
            return Observable.fromCallable { fetch(source) }.subscribeOn(scheduler)
        }

        /** Shows the placeholder, then the image once loaded; a later load into the view wins. */
        fun into(view: ImageView) {
            scaleType?.let { view.scaleType = it }
            val source = url
            // Recorded before any early return, so even a cache hit or a null URL replaces an
            // older pending URL and stops that older load's late result from overwriting the view.
            synchronized(pending) { pending[view] = source }
            // The key includes circle and size, so the same URL loaded with other options misses
            // the cache.
            val cached = source?.let { memory.get(key(it)) }
            if (cached != null) {
                view.setImageBitmap(cached)
                return
            }
            when {
                // A placeholder drawable takes precedence over a resource id; with neither, the
                // view is cleared so it does not keep showing a reused view's old image.
                placeholderDrawable != null -> view.setImageDrawable(placeholderDrawable)
                placeholderRes != 0 -> view.setImageDrawable(ContextCompat.getDrawable(context, placeholderRes))
                else -> view.setImageDrawable(null)
            }
            if (source == null) {
                return
            }
            // Decodes on the io pool and delivers on the main thread, where the bitmap is set only
            // if the view still waits for this same URL; failures are only logged as warnings.
            asObservable(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ bitmap ->
                        if (synchronized(pending) { pending[view] } == source) {
                            view.setImageBitmap(bitmap)
                        }
                    }, { e -> Log.main.warn("image %s: %s", source, e) })
        }

        // For example, URL a loaded as a 48×48 circle gives the key a|true|48|48; width and height
        // are read at each call, including at fetch time.
        private fun key(source: String) = "$source|$circle|$width|$height"

        private fun fetch(source: String?): Bitmap {
            if (source == null) {
                throw IllegalArgumentException("no image url")
            }
            // The cache is checked again here because asObservable callers skip the lookup that
            // into does.
            memory.get(key(source))?.let { return it }
            // Pictures on the device (content: and file: URIs) are read through the content resolver.
            val scheme = Uri.parse(source).scheme
            val bytes = if (scheme == "content" || scheme == "file") {
                context.contentResolver.openInputStream(Uri.parse(source))?.use { it.readBytes() }
            } else {
                Download.get(source).toBlocking().first().first
            } ?: throw IllegalStateException("no image at $source")
            // An OutOfMemoryError goes to outOfMemoryHandler and then, like a failed decode that
            // returns null, becomes the IllegalStateException below, so the subscriber's error
            // path receives it.
            var bitmap = try {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: OutOfMemoryError) {
                outOfMemoryHandler?.call(e)
                null
            } ?: throw IllegalStateException("not an image: $source")
            // Scales only when both sizes are positive, to exactly width by height; the default of
            // 0 by 0 keeps the decoded size.
            if (width > 0 && height > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            }
            // The circle crop runs after scaling, so a 200×100 request yields a 100×100 circle.
            if (circle) {
                bitmap = toCircle(bitmap)
            }
            memory.put(key(source), bitmap)
            return bitmap
        }
    }

    companion object {
        /** Told when an image is too big to decode; the load then fails like any other. */
        @JvmStatic
        var outOfMemoryHandler: Action1<Any>? = null

        /** The URL each view waits for; only that one is shown. */
        private val pending = java.util.WeakHashMap<ImageView, String?>()
        /**
         * Capacity is in bytes because sizeOf returns each bitmap's byteCount: 16 MiB holds about
         * four 1024×1024 ARGB_8888 bitmaps at 4 MiB each.
         */
        private val memory = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }

        /**
         * Each call makes a new builder, so options do not carry over between loads, while the
         * cache and pending map in the companion are shared by all loads.
         */
        @JvmStatic
        fun with(context: Context): Load = Load(context)

        /** Drops the decoded images kept in memory (low memory). */
        @JvmStatic
        fun freeMemory() {
            memory.evictAll()
        }

        /**
         * Paints an opaque circle across the shorter side as a mask, and SRC_IN then keeps only
         * the source pixels inside it. The source is offset by half the excess so its centre stays
         * centred; for example, a 300×200 source is drawn at x -50.
         */
        private fun toCircle(source: Bitmap): Bitmap {
            val size = Math.min(source.width, source.height)
            val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
            paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(source, (size - source.width) / 2f, (size - source.height) / 2f, paint)
            return output
        }
    }
}
