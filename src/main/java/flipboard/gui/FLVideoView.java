/*
 * Wraps VideoView to track watching. start stamps playingSince with elapsedRealtime and posts a
 * ticker that reports percent progress every 250 ms while the video plays. pause and stopPlayback
 * add the open span to watchedTime, stop the ticker and report one last percentage.
 * getTotalWatchedTime adds any span that is still open, and every touch is consumed, with each
 * finger lift reported as a tap.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * The full-screen video of the video-ad screen: reports taps, reports the playback position as
 * a percentage (0..100) while it plays, and adds up the time it was watched.
 */
public class FLVideoView extends VideoView {
    public interface TouchEventCallback {
        void onTap();
    }

    public interface DurationCallback {
        void onDuration(int value);
    }

    private static final long PROGRESS_INTERVAL_MS = 250;

    private final TouchEventCallback touchCallback;
    private final DurationCallback durationCallback;
    /**
     * -1 means not playing; otherwise it holds the elapsedRealtime of the first start since the
     * last stop, so repeated start calls keep the earlier stamp.
     */
    private long playingSince = -1;
    private long watchedTime;

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            reportProgress();
            // The ticker stops posting itself once the video no longer plays, after one last
            // report.
            if (isPlaying()) {
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public FLVideoView(Context context, TouchEventCallback touchCallback, DurationCallback durationCallback) {
        super(context);
        this.touchCallback = touchCallback;
        this.durationCallback = durationCallback;
    }

    /** Fits the video (videoWidth x videoHeight) in the screen, keeping its aspect ratio. */
    public void setVideoLayout(int videoWidth, int videoHeight, int orientation) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = screenWidth;
            // Example: a 1080-wide portrait screen and a 1920x1080 video give a height of
            // 1080*1080/1920 = 607, using integer division.
            params.height = screenWidth * videoHeight / videoWidth;
        } else {
            params.height = screenHeight;
            // Landscape fills the height and caps the width at the screen width: a 720-high screen
            // and a 1920x1080 video give a width of 1280.
            params.width = Math.min(screenWidth, screenHeight * videoWidth / videoHeight);
        }
        setLayoutParams(params);
    }

    /** Milliseconds the video has played so far. */
    public long getTotalWatchedTime() {
        return watchedTime + (playingSince >= 0 ? SystemClock.elapsedRealtime() - playingSince : 0);
    }

    @Override
    public void start() {
        super.start();
        if (playingSince < 0) {
            playingSince = SystemClock.elapsedRealtime();
        }
        // Removing the ticker first keeps a second start from running two tickers at once.
        removeCallbacks(progressTicker);
        post(progressTicker);
    }

    @Override
    public void pause() {
        super.pause();
        stopWatching();
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        stopWatching();
    }

    private void stopWatching() {
        if (playingSince >= 0) {
            watchedTime += SystemClock.elapsedRealtime() - playingSince;
            playingSince = -1;
        }
        removeCallbacks(progressTicker);
        reportProgress();
    }

    private void reportProgress() {
        int duration = getDuration();
        if (durationCallback != null && duration > 0) {
            // Multiplying as a long before dividing keeps long videos from overflowing int: 30000
            // ms of 120000 gives 25. A duration of 0 or less reports nothing.
            durationCallback.onDuration((int) Math.min(100, Math.max(0, 100L * getCurrentPosition() / duration)));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && touchCallback != null) {
            touchCallback.onTap();
        }
        // Returning true claims every gesture, so the ACTION_UP reaches this view.
        return true;
    }
}
