/*
 * Wraps a VideoView and drives it from page and settings state. setVideoUrl starts preparation;
 * onPrepared records the video size and applies mute, and automatic playback starts only when auto
 * play and the page's active state are both true. While the video plays, a ticker posted on the
 * view reports progress every 250 ms and stops once playback stops. Watched time builds up between
 * play and stopWatching on the elapsed-realtime clock. State changes go to a PublishSubject, so
 * subscribers get only the events emitted after they subscribe.
 */
package flipboard.gui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The video player on a flip page: plays when its page is active and auto play is on, can loop
 * (counting the loops), be muted, and fill its area cropped or fit inside it. It reports its
 * state as {@link VideoStateEvent}s and its progress as a percentage (0..100).
 */
public class FLFlippableVideoView extends FrameLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    public interface DurationCallback {
        void onProgress(int progress);
    }

    public enum Message {Playing, Paused, Stopped, Preparing, Prepared, Error, Buffering, Buffered}

    public static class VideoStateEvent {
        public final Message message;

        public VideoStateEvent(Message message) {
            this.message = message;
        }
    }

    /**
     * Progress tick period; for a 10 s video each tick moves about 2.5 percent.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final VideoView videoView;
    /**
     * A PublishSubject replays nothing, so a late subscriber misses earlier states such as
     * Prepared.
     */
    private final PublishSubject<VideoStateEvent> states = PublishSubject.create();
    private DurationCallback durationCallback;
    private String videoUrl;
    private boolean looping;
    private boolean muted;
    private boolean cropToFit;
    private boolean autoPlay;
    private boolean pageActive;
    /**
     * False from each new URL until onPrepared; onMeasure scales the video only while this is
     * true.
     */
    private boolean prepared;
    private int videoWidth;
    private int videoHeight;
    private int loopCount;
    /**
     * -1 means the clock is not running; otherwise it holds the elapsedRealtime at which the
     * current stretch of playing began.
     */
    private long playingSince = -1;
    /**
     * Milliseconds from finished stretches only; getTotalWatchedTime adds the running one.
     */
    private long watchedTime;

    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // VideoView reports a non-positive duration before preparation, and the check below
            // then skips the division.
            int duration = videoView.getDuration();
            if (durationCallback != null && duration > 0) {
                // 100L makes the product a long, so it cannot overflow; e.g. position 45000 of
                // 60000 ms gives 75. The clamp keeps the result within 0..100.
                durationCallback.onProgress((int) Math.min(100, Math.max(0, 100L * videoView.getCurrentPosition() / duration)));
            }
            if (videoView.isPlaying()) {
                // Re-posts only while playing, so the ticker stops by itself after pause,
                // completion or error; play() starts it again.
                postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public FLFlippableVideoView(Context context) {
        this(context, null);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        // Centered, so a scaled video smaller or larger than the frame sits in its middle.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnInfoListener(this);
    }

    public void setVideoUrl(String url) {
        // A repeat of the current URL is ignored, so binding the same page again does not restart
        // preparation; null is ignored too.
        if (url == null || url.equals(videoUrl)) {
            return;
        }
        videoUrl = url;
        // The view measures normally until the new video reports its size.
        prepared = false;
        states.onNext(new VideoStateEvent(Message.Preparing));
        videoView.setVideoURI(Uri.parse(url));
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
        // Relayout so onMeasure applies the new scale mode.
        requestLayout();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        // Turning auto play on starts playback at once if the page is already active; turning it
        // off does not pause.
        playIfWanted();
    }

    /** The page holding the video came on screen (true) or left it. */
    public void setPageActive(boolean active) {
        pageActive = active;
        if (active) {
            playIfWanted();
        } else {
            pause();
        }
    }

    public void setDurationCallback(DurationCallback callback) {
        durationCallback = callback;
    }

    public Observable<VideoStateEvent> getVideoStateObservable() {
        return states.asObservable();
    }

    private void playIfWanted() {
        if (autoPlay && pageActive) {
            play();
        }
    }

    public void play() {
        videoView.start();
        // Keeps the first start time if play is called while the clock is already running, so
        // repeated calls lose no watched time.
        if (playingSince < 0) {
            playingSince = SystemClock.elapsedRealtime();
        }
        states.onNext(new VideoStateEvent(Message.Playing));
        // Removed first so repeated play calls never leave two tickers running.
        removeCallbacks(progressTicker);
        post(progressTicker);
    }

    public void pause() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        stopWatching();
        // Paused is emitted even when nothing was playing.
        states.onNext(new VideoStateEvent(Message.Paused));
    }

    public void startPlayback() {
        play();
    }

    public void pausePlayback() {
        pause();
    }

    public void seekToPosition(int position) {
        videoView.seekTo(position);
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getLoopCount() {
        return loopCount;
    }

    public void resetLoopCount() {
        loopCount = 0;
    }

    /** Milliseconds the video has played so far. */
    public long getTotalWatchedTime() {
        // E.g. 30000 ms from earlier stretches plus 5000 ms since the current start gives 35000.
        return watchedTime + (playingSince >= 0 ? SystemClock.elapsedRealtime() - playingSince : 0);
    }

    /** The height the video takes at the view's width, keeping its aspect ratio. */
    public int getScaledHeight() {
        if (videoWidth <= 0 || videoHeight <= 0) {
            // Falls back to the measured height while the video size is unknown.
            return getMeasuredHeight();
        }
        // Integer math: width 1080 with a 1920x1080 video gives 1080 * 1080 / 1920 = 607.
        return getMeasuredWidth() * videoHeight / videoWidth;
    }

    private void stopWatching() {
        if (playingSince >= 0) {
            // Adds the finished stretch and marks the clock stopped, so a second call adds
            // nothing.
            watchedTime += SystemClock.elapsedRealtime() - playingSince;
            playingSince = -1;
        }
        removeCallbacks(progressTicker);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        if (muted) {
            // Muting is done here because this callback is where the MediaPlayer is handed over.
            mp.setVolume(0f, 0f);
        }
        states.onNext(new VideoStateEvent(Message.Prepared));
        // Relayout so onMeasure can scale to the size that is now known.
        requestLayout();
        // Starts playback when the page became active with auto play on before the video was
        // ready.
        playIfWanted();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (looping) {
            // A loop restarts from 0 and is counted without a state event, and the watched-time
            // clock keeps running.
            loopCount++;
            videoView.seekTo(0);
            videoView.start();
        } else {
            stopWatching();
            states.onNext(new VideoStateEvent(Message.Stopped));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopWatching();
        states.onNext(new VideoStateEvent(Message.Error));
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and does not go on to onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            states.onNext(new VideoStateEvent(Message.Buffering));
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            states.onNext(new VideoStateEvent(Message.Buffered));
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (prepared && videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // Crop takes the larger ratio so the video covers the frame, and fit takes the smaller
            // so all of it shows; e.g. a 1920x1080 video in a 1080x1080 frame scales by 1.0 to
            // 1920x1080 (crop) or by 0.5625 to 1080x607 (fit).
            float scale = cropToFit
                    ? Math.max((float) width / videoWidth, (float) height / videoHeight)
                    : Math.min((float) width / videoWidth, (float) height / videoHeight);
            videoView.measure(MeasureSpec.makeMeasureSpec((int) (videoWidth * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (videoHeight * scale), MeasureSpec.EXACTLY));
            // The frame keeps the size it was offered; a larger cropped video is centered in it
            // and cut off at its edges.
            setMeasuredDimension(width, height);
        } else {
            // Before preparation, or when a size is unknown, the VideoView measures itself the
            // usual way.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
