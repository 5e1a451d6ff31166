/*
 * Drives VideoControllerView with Player, a MediaPlayerController whose position the test sets by
 * hand and which records the last seek. refreshProgress turns duration and position into the
 * remaining-time text and a seek bar progress out of max. The other tests check that the ticker
 * started by show stops updating while the user drags, and how user seeks map to player positions.
 * They also check that togglePlayback switches between pause and start.
 */
package flipboard.gui

import android.app.Application
import android.os.Looper
import android.widget.TextView
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VideoControllerViewTest {
    /**
     * position is mutable so tests can move playback. seekedTo stays at -1 until seekTo is called,
     * and buffering always reports 100.
     */
    private class Player(var position: Int, val length: Int, var playing: Boolean = true) : VideoControllerView.MediaPlayerController {
        var seekedTo = -1
        override fun start() { playing = true }
        override fun seekTo(pos: Int) { seekedTo = pos }
        override fun pause() { playing = false }
        override fun getDuration() = length
        override fun getCurrentPosition() = position
        override fun isPlaying() = playing
        override fun getBufferPercentage() = 100
    }

    @Test
    fun remainingTimeIsShownWithHoursOnlyWhenThereAreAny() {
        val player = Player(0, 3725000)
        val controller = VideoControllerView(RuntimeEnvironment.getApplication(), player)
        val time = controller.findViewById<TextView>(R.id.time)!!
        // A max of 1000 makes progress the played share of the duration in thousandths.
        controller.seekBar.max = 1000

        controller.refreshProgress()
        // 3725000 ms is 1 h 2 min 5 s, all of it remaining at position 0, so the hours field is
        // shown.
        assertEquals("-1:02:05", time.text.toString())
        assertEquals(0, controller.seekBar.progress)

        player.position = 3725000 - 65000
        controller.refreshProgress()
        // 65 s remain and there are no hours, so only minutes and seconds are shown, each with two
        // digits.
        assertEquals("-01:05", time.text.toString())

        player.position = 3725000
        controller.refreshProgress()
        // Nothing remains, so the text is 00:00 with no minus sign.
        assertEquals("00:00", time.text.toString())

        val short = Player(30000, 120000)
        val shortController = VideoControllerView(RuntimeEnvironment.getApplication(), short)
        shortController.seekBar.max = 1000
        shortController.refreshProgress()
        // 30000 of 120000 ms is a quarter, which gives 250 out of 1000.
        assertEquals(250, shortController.seekBar.progress)

        // A stream, or a video still preparing, reports no duration yet: the bar stays put.
        val stream = Player(5000, 0)
        val streamController = VideoControllerView(RuntimeEnvironment.getApplication(), stream)
        streamController.refreshProgress()
        assertEquals(0, streamController.seekBar.progress)
    }

    @Test
    fun theTickerShownTwiceStopsWhileTheUserDrags() {
        val player = Player(0, 120000)
        val controller = VideoControllerView(RuntimeEnvironment.getApplication(), player)
        controller.seekBar.max = 1000
        // show() is called twice. No ticker may keep updating the bar once tracking starts.
        controller.show()
        controller.show()
        controller.seekListener.onStartTrackingTouch(controller.seekBar)
        player.position = 60000
        // Real time passes and then the main looper runs any posted ticks. A tick at position
        // 60000 would have set progress to 500.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, controller.seekBar.progress)
    }

    @Test
    fun userSeeksMoveThePlayerAndThePlayButtonToggles() {
        val player = Player(0, 120000)
        val controller = VideoControllerView(RuntimeEnvironment.getApplication(), player)
        controller.seekBar.max = 1000
        // A user change to 500 of 1000 seeks to half of 120000 ms, that is 60000.
        controller.seekListener.onProgressChanged(controller.seekBar, 500, true)
        assertEquals(60000, player.seekedTo)
        // fromUser is false here, so no seek happens and seekedTo keeps 60000.
        controller.seekListener.onProgressChanged(controller.seekBar, 250, false)
        assertEquals(60000, player.seekedTo)
        // Fifty minutes: 3000000 * 800 is past the Int range.
        val long = Player(0, 3000000)
        val longController = VideoControllerView(RuntimeEnvironment.getApplication(), long)
        longController.seekBar.max = 1000
        longController.seekListener.onProgressChanged(longController.seekBar, 800, true)
        // 800 of 1000 is 0.8 of 3000000 ms, giving 2400000.
        assertEquals(2400000, long.seekedTo)

        // The player starts out playing, so the first toggle pauses it and the second starts it
        // again.
        controller.togglePlayback()
        assertEquals(false, player.playing)
        controller.togglePlayback()
        assertEquals(true, player.playing)
    }
}
