/*
 * Drives a player through the MediaPlayerController interface with a bar holding a play/pause
 * button, a seek bar and a remaining-time label. While updates run, an Rx interval calls
 * refreshProgress on the main thread every 100 ms. startUpdates cancels any previous subscription
 * first, so at most one runs, and detaching from the window cancels it. show fades the bar in and
 * schedules hideAction to fade it out after defaultTimeout. seekListener pauses updates during a
 * drag, seeks while the user moves the thumb, and resumes updates on release.
 */
package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import butterknife.bindView
import flipboard.app.R
import flipboard.util.Log
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class VideoControllerView(context: Context, val mediaPlayerController: MediaPlayerController) : LinearLayout(context) {

    interface MediaPlayerController {
        fun start()
        fun seekTo(pos: Int)
        fun pause()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun isPlaying(): Boolean
        fun getBufferPercentage(): Int
    }

    private var updateSubscription: Subscription? = null

    private val endTime: TextView by bindView(R.id.time)

    val seekBar: SeekBar by bindView(R.id.mediacontroller_progress)

    val playButton: ImageButton by bindView(R.id.playpause)

    init {
        LayoutInflater.from(context).inflate(R.layout.mediacontroller, this)
        orientation = HORIZONTAL
        // The bar starts GONE; show is what brings it back.
        visibility = View.GONE
    }

    fun show() {
        updatePlayButton()
        startUpdates()
        animate().alpha(1f).setInterpolator(DecelerateInterpolator()).setDuration(animationTime).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Visibility becomes VISIBLE only when the fade-in ends, so isShowing stays false
                // during the animation.
                visibility = View.VISIBLE
            }

        })
        // Removing any pending hide first restarts the 3000 ms countdown on each show instead of
        // stacking timers.
        removeCallbacks(hideAction)
        postDelayed(hideAction, defaultTimeout)
    }

    fun togglePlayback() {
        if (mediaPlayerController.isPlaying()) {
            // Updates stop before pausing and start before playing, so the progress timer runs
            // only while the player plays.
            stopUpdates()
            mediaPlayerController.pause()
        } else {
            startUpdates()
            mediaPlayerController.start()
        }
        updatePlayButton()
    }

    val isShowing: Boolean
        get() = visibility == View.VISIBLE

    fun hide() {
        // A bar that is still fading in, or already hidden, is not VISIBLE, so hide does nothing
        // for it. After the fade-out it is INVISIBLE rather than GONE.
        if (isShowing) {
            try {
                stopUpdates()
                animate().alpha(0f).setInterpolator(DecelerateInterpolator()).setDuration(animationTime).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        visibility = View.INVISIBLE
                    }
                })
            } catch (ex: IllegalArgumentException) {
                Log.getLog("video").warn("already removed")
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops the interval from calling into the player after the view leaves
        // the window.
        stopUpdates()

        super.onDetachedFromWindow()
    }

    private val hideAction = Runnable { hide() }

    fun updatePlayButton() {
        playButton.setImageResource(if (mediaPlayerController.isPlaying()) R.drawable.video_pause else R.drawable.video_play)
    }

    fun refreshProgress() {
        // Nothing updates while paused, so the bar and label keep their last values.
        if (mediaPlayerController.isPlaying()) {
            val pos = mediaPlayerController.getCurrentPosition()
            val duration = mediaPlayerController.getDuration()

            // A tick is skipped when the buffer is behind the play position. Example: pos 30000 of
            // duration 60000 is 50 percent played, so with the buffer at 40 the bar and label stay
            // unchanged.
            if (duration > 0 && mediaPlayerController.getBufferPercentage() < (pos * 100) / duration) return

            if (duration > 0) {
                // Widening to Long keeps max times pos from overflowing Int. Example: max 1000,
                // pos 30000 and duration 60000 give 500.
                val progress = (seekBar.max.toLong() * pos / duration).toInt()
                seekBar.progress = progress
            }
            // The buffer percentage is scaled to the bar: 40 percent of max 1000 is 400.
            seekBar.secondaryProgress = mediaPlayerController.getBufferPercentage() * seekBar.max / 100

            // The label shows remaining time, duration minus position, formatted by generateTime.
            endTime.text = generateTime(duration - pos)
        }
    }

    private fun startUpdates() {
        stopUpdates()
        // onBackpressureDrop discards ticks the main thread cannot keep up with instead of queuing
        // them.
        updateSubscription = Observable.interval(100, TimeUnit.MILLISECONDS).onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { refreshProgress() }
    }

    private fun stopUpdates() {
        updateSubscription?.unsubscribe()
        updateSubscription = null
    }

    val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(bar: SeekBar) {
            // Stopping updates during a drag keeps refreshProgress from moving the thumb under the
            // user's finger.
            stopUpdates()
        }

        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only user drags seek; progress set by refreshProgress arrives with fromUser false.
            // Example: duration 120000, progress 500, max 1000 seeks to 60000.
            if (fromUser) {
                val duration = mediaPlayerController.getDuration()
                val newPosition = (duration.toLong() * progress / seekBar.max).toInt()
                mediaPlayerController.seekTo(newPosition)
            }
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Refreshing right away shows the position after the seek before the next 100 ms tick
            // arrives.
            refreshProgress()
            updatePlayButton()
            startUpdates()
        }

    }

    companion object {
        private fun generateTime(remainingTimeMs: Int): String {
            // Integer division truncates partial seconds, so 3599999 ms gives 3599 s, shown as
            // 59:59. An hour or more adds an hours field, so 3725000 ms shows as 1:02:05.
            val totalSeconds = remainingTimeMs / 1000

            val seconds = totalSeconds % 60
            val minutes = totalSeconds / 60 % 60
            val hours = totalSeconds / 3600

            val formatBuilder = StringBuilder()
            val formatter = Formatter(formatBuilder, Locale.getDefault())

            var time = if (hours > 0) {
                formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
            } else {
                formatter.format("%02d:%02d", minutes, seconds).toString()
            }
            // Positive remaining time gets a minus prefix, so 65000 ms shows as -01:05; zero or
            // less shows without it.
            if (remainingTimeMs > 0) {
                time = "-$time"
            }

            return time
        }

    }

    /**
     * Fade duration in milliseconds for both show and hide; defaultTimeout is the delay in
     * milliseconds before show's scheduled hide.
     */
    val animationTime = 300L

    val defaultTimeout = 3000L
}
