/*
 * Plays a video from a URL passed in the intent, in a full-screen activity. Taps toggle a playback
 * controller. When the intent names a feed item in a known section, an overlay below or over the
 * video shows attribution text and a call-to-action button. onCreate reads the extras, and onStart
 * builds the view tree and starts loading through loadVideo. The MediaPlayer callbacks then size
 * the video, place the overlay for the current orientation, dismiss the loading dialog and report
 * quartile impressions. The impression flags and the playback position come in through the intent
 * and go back out in the result intent that finish() sets, so the caller can carry them into a
 * later launch.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.FLVideoView;
import flipboard.gui.VideoControllerView;
import flipboard.gui.board.AdHelper;
import flipboard.gui.board.VastHelper;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.gui.section.ItemUsage;
import flipboard.gui.section.SectionViewUsageTracker;
import flipboard.io.NetworkManager;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.service.FLAdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.Log;

public class VideoAdActivity extends FeedActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {
    public static final Log log = Log.getLog("video");
    /**
     * Flags handed to AdHelper.fireQuartileImpressions on every call. onCreate replaces the array
     * with the intent's "video_fired_imp" extra when there is one, and finish() returns it under
     * the same key.
     */
    boolean[] firedImpressions = new boolean[5];
    FLVideoView videoView;
    VideoControllerView controllerView;
    /**
     * Set only by onPrepared when a video view exists; finish() submits the watched time only
     * after that.
     */
    private boolean prepared = false;
    /**
     * Position loadVideo seeks to. -1 means none; 0 or more takes priority over the intent's
     * "vast_seek_to" value.
     */
    int resumePosition;
    /**
     * The last known video dimensions, from onPrepared or onVideoSizeChanged.
     * onConfigurationChanged reuses them to lay out the video again without asking the player.
     */
    private int videoWidth;
    private int videoHeight;
    Ad.MetricValues impressionValues;
    private String url;
    private boolean isPortrait;
    /**
     * Its callback does nothing. The same object is kept so that onPause and onCompletion can
     * abandon the focus that loadVideo requested with it.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    /**
     * Together with initialized, this lets onResume tell the first resume apart from later ones on
     * which the video was never set up.
     */
    private boolean firstResume = true;
    /**
     * Inflated by loadVideo only when feedItem is non-null and stays null otherwise, which is why
     * applyLayoutForOrientation checks it.
     */
    FrameLayout adView;
    private Observer<NetworkManager, Boolean, Boolean> networkObserver;
    FeedItem feedItem;
    /**
     * Each loadVideo shows a new dialog here; it is dismissed and cleared once both video
     * dimensions are positive.
     */
    private FLProgressDialogFragment progressDialog;
    private boolean initialized;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The observer is registered only when there is a URL to play. When the network comes
        // back, a position of 0 or less means nothing has played yet, so loadVideo rebuilds the
        // whole player; otherwise playback just continues from where it stopped.
        if (url != null) {
            networkObserver = new Observer<NetworkManager, Boolean, Boolean>() {
                @Override
                public final void notify(NetworkManager manager, Boolean connected, Boolean extra) {
                    if (connected) {
                        if (videoView.getCurrentPosition() <= 0) {
                            // not playing anything yet, try loading again
                            loadVideo(Uri.parse(url));
                        } else {
                            videoView.start();
                        }
                    }
                }
            };
            NetworkManager.instance.addObserver(networkObserver);
        }

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregistering here stops notifications to a detached activity. Clearing the field lets
        // the next attach register a fresh observer.
        if (networkObserver != null) {
            NetworkManager.instance.removeObserver(networkObserver);
            networkObserver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.VideoAdActivity");
        // Must be requested before any content view is set, which happens later in loadVideo.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        url = getIntent().getExtras().getString("url");
        impressionValues = (Ad.MetricValues) getIntent().getExtras().getParcelable("impressionValues");
        isPortrait = getIntent().getExtras().getBoolean("extra_is_portrait", false);
        // From the saved state after a recreation (onSaveInstanceState writes the same key), else
        // from the intent.
        resumePosition = savedInstanceState != null ? savedInstanceState.getInt("vast_resume_position", -1) : getIntent().getExtras().getInt("vast_resume_position", -1);
        // The section is looked up only when a section ID is given. A feed item is resolved only
        // when both the item ID and the section exist. A non-null feedItem switches on the
        // overlay, the click and quartile tracking URLs, and the self-closing in onCompletion.
        String sidForSection = getIntent().getExtras().getString("extra_section_id");
        if(sidForSection != null) {
            section = FlipboardManager.instance.getSectionStore().getSection(sidForSection);
        }
        String feedItemId = getIntent().getExtras().getString("vast_feed_item_id");
        if (feedItemId != null && section != null) {
            feedItem = section.findItemById(feedItemId);
            feedItem = ItemUtil.resolveItem(feedItem);
        }
        // Missing metric values are only logged, and playback still goes ahead; finish() then
        // skips the playback-duration metric.
        if (impressionValues == null) {
            FlipboardUsageManager.logEvent(UsageEvent.EventAction.unwanted, "video_activity_has_null_metric_values");
        }
        // With no URL there is nothing to play, so the user sees an error toast and the activity
        // closes.
        if (url == null) {
            log.error("No URL given");
            FlipboardManager.showToast(getString(R.string.video_ad_error));
            finish();
        }
        // Flags already set by a previous launch carry over; without the extra, a fresh array of
        // five false flags is used.
        firedImpressions = getIntent().getExtras().getBooleanArray("video_fired_imp");
        if(firedImpressions == null){
            firedImpressions = new boolean[5];
        }

        // The video player initialization is in onStart.
    }

    @Override
    public final String getPageName() {
        return "video_ad";
    }

    @Override
    public final void lockLandscape() {
          // the video activity follows the user's orientation setting
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onClick(View v) {
        // controllerView is null until loadVideo runs, and the controller is shown only while
        // input is not blocked and the activity is resumed and not finishing.
        if (!FlipboardManager.isInputBlocked() && controllerView != null && resumed && !isFinishing()) {
            controllerView.show();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Gives back the audio focus that loadVideo took, before the completion impressions are
        // reported.
        AudioManager amSong = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (amSong != null && audioFocusListener != null) {
            amSong.abandonAudioFocus(audioFocusListener);
        }

        // Passes the fixed value 100 to the same entry point that the duration callback in
        // loadVideo feeds while the video plays.
        AdHelper.fireQuartileImpressions(100, impressionValues, VastHelper.getTrackingUrls(feedItem), firedImpressions);

        // only close by itself when playing an ad item
        if(feedItem != null) {
            finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Any player error closes the activity, so the caller receives the current position and
        // flags through finish().
        log.error("Error playing video ad: %d, %d", what, extra);
        logger.debug("VideoAdActivity dismiss");
        finish();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Records the size, registers for later size changes and keeps the screen on, then places
        // the video and overlay for the current orientation. It starts playback with the
        // controller visible and reveals the overlay only for feed items.
        videoHeight = mediaPlayer.getVideoHeight();
        videoWidth = mediaPlayer.getVideoWidth();

        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);

        if (videoView != null) {
            int orientation = getScreenOrientation();
            videoView.setVideoLayout(videoWidth, videoHeight, orientation);
            applyLayoutForOrientation(orientation);
            controllerView.setEnabled(true);
            videoView.start();
            controllerView.show();

            if (feedItem != null) {
                adView.setVisibility(View.VISIBLE);
            }

            // The dimensions can still be 0 here; in that case the dialog stays up until
            // onVideoSizeChanged reports a real size.
            if (videoHeight > 0 && videoWidth > 0 && progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            prepared = true;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Stores the new size and dismisses the loading dialog once the size is real. It then
        // redoes the orientation layout, because a new size can change how the video fits the
        // screen.
        videoHeight = height;
        videoWidth = width;
        if (videoHeight > 0 && videoWidth > 0 && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        int orientation = getScreenOrientation();
        videoView.setVideoLayout(width, height, orientation);
        applyLayoutForOrientation(orientation);
    }

    /**
     * Portrait puts the overlay below the video. Any other orientation lays it over the video's
     * top, start and end edges. The opposite rules are removed first so that only one placement is
     * active on the shared layout params.
     */
    private void applyLayoutForOrientation(int orientation) {
        if (adView != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_TOP);
                params.removeRule(RelativeLayout.ALIGN_START);
                params.removeRule(RelativeLayout.ALIGN_END);
                params.addRule(RelativeLayout.BELOW, videoView.getId());
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
                params.removeRule(RelativeLayout.BELOW);
                params.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
                params.addRule(RelativeLayout.ALIGN_START, videoView.getId());
                params.addRule(RelativeLayout.ALIGN_END, videoView.getId());
            }
        }
    }

    @Override
    public void finish() {
        // The total watched time is reported only if the player was prepared and there is a metric
        // to report it to.
        if (prepared && impressionValues != null) {
            long stth = videoView.getTotalWatchedTime();
            FLAdManager.submitMetricValue(impressionValues.playback_duration, stth, null);
        }

        Intent intent = new Intent();
        // The usage duration is the time already stored plus the span still running. For example,
        // 4000 ms stored and a start 2500 ms ago gives 6500 ms; with usageStart at 0, only the
        // 4000 is used.
        long duration = usageMillis;
        if (usageStart > 0) {
            duration += System.currentTimeMillis() - usageStart;
        }
        if (section != null) {
            SectionViewUsageTracker.instance.addUsage(new ItemUsage(section, duration));
        }
        // The position is returned under "vast_seek_to", the key loadVideo reads from the intent,
        // so the caller can pass it back on the next launch.
        if (videoView != null) {
            intent.putExtra("vast_seek_to", videoView.getCurrentPosition());
        }
        intent.putExtra("video_fired_imp", firedImpressions);
        setResult(3, intent);
        super.finish();
        // No enter animation; the activity slides out downward.
        overridePendingTransition(0, R.anim.abc_slide_out_bottom);
    }

    @Override
    public void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.VideoAdActivity");
        logger.debug("VideoAdActivity onStart");
        super.onStart();
        // Runs on every start, so each return to the foreground rebuilds the content view and
        // reloads the video.
        loadVideo(Uri.parse(url));
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.VideoAdActivity");
        logger.debug("VideoAdActivity onResume");
        super.onResume();

        // The first resume always goes through. A later resume closes the activity if loadVideo
        // hit an exception before setting initialized.
        if(!firstResume && !initialized) {
            // the video was never set up, nothing to show
            finish();
        }

        firstResume = false;
        // Drops the flag that forces a non-fullscreen window, then sets the fullscreen flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Requests the orientation, shows the loading dialog, and replaces the content view with a new
     * video view, controller and optional overlay. It then seeks and takes audio focus. Any
     * exception is logged and leaves initialized false, which onResume later turns into finish().
     */
    final void loadVideo(Uri videoSource) {
        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        progressDialog = new FLProgressDialogFragment();
        progressDialog.show(this, "loading");

        try {
            setContentView(R.layout.videoview);

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.video_ad_main_view);
            layout.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            // -1 is MATCH_PARENT for both width and height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            videoView = new FLVideoView(this, new FLVideoView.TouchEventCallback() {
                @Override
                public void onTap() {
                    if (resumed && !isFinishing()) {
                        if (controllerView.isShowing()) {
                            controllerView.hide();
                        } else {
                            controllerView.show();
                        }
                    }
                }
            }, new FLVideoView.DurationCallback() {
                @Override
                public void onDuration(int duration) {
                    // Each duration report goes to quartile tracking along with the metric values,
                    // the item's tracking URLs and the shared flags.
                    AdHelper.fireQuartileImpressions(duration, impressionValues, VastHelper.getTrackingUrls(feedItem), firedImpressions);
                }
            });
                                               
            layout.addView(videoView, params);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnClickListener(this);
            // The generated ID lets the RelativeLayout rules for the controller and the overlay,
            // added below, refer to the video view. It must be set before those rules read
            // getId().
            videoView.setId(View.generateViewId());

            controllerView = new VideoControllerView(this, (new VideoControllerView.MediaPlayerController() {

                @Override
                public void start() {
                    videoView.start();
                }

                @Override
                public void pause() {
                    videoView.pause();
                }

                @Override
                public int getDuration() {
                    return videoView.getDuration();
                }

                @Override
                public int getCurrentPosition() {
                    return videoView.getCurrentPosition();
                }

                @Override
                public void seekTo(int i) {
                    videoView.seekTo(i);

                }

                @Override
                public boolean isPlaying() {
                    return videoView.isPlaying();
                }

                @Override
                public int getBufferPercentage() {
                    return videoView.getBufferPercentage();
                }
            }));
            controllerView.getPlayButton().setOnClickListener(v -> controllerView.togglePlayback());
            controllerView.getSeekBar().setOnSeekBarChangeListener(controllerView.getSeekListener());
            // The seek bar gets 1000 steps, independent of the video length.
            controllerView.getSeekBar().setMax(1000);
            RelativeLayout.LayoutParams controllerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Pins the controller to the bottom edge of the video, across its full width.
            controllerParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
            controllerParams.addRule(RelativeLayout.ALIGN_START, videoView.getId());
            controllerParams.addRule(RelativeLayout.ALIGN_END, videoView.getId());
            layout.addView(controllerView, controllerParams);
            videoView.setVideoURI(videoSource);

            // A saved or passed resume position of 0 or more wins, and 0 is honored. The
            // "vast_seek_to" extra applies only when it is above 0. For example, resumePosition -1
            // with seekTo 12000 seeks to 12000; resumePosition 0 with seekTo 12000 seeks to 0.
            int seekTo = getIntent().getExtras().getInt("vast_seek_to", -1);
            if (resumePosition >= 0) {
                // resume from the position passed in as "vast_resume_position"
                videoView.seekTo(resumePosition);
            } else if (seekTo > 0) {
                videoView.seekTo(seekTo);
            }

            if (feedItem != null) {
                // Inflated with no parent and kept invisible until onPrepared. It starts below the
                // video, and applyLayoutForOrientation may move it over the video.
                adView = (FrameLayout) getLayoutInflater().inflate(R.layout.last_page_over_video, null);
                adView.setVisibility(View.INVISIBLE);
                FLTextView ctaButton = (FLTextView) adView.findViewById(R.id.cta_button);
                FLTextView adAttribution = (FLTextView) adView.findViewById(R.id.ad_attribution);
                RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                String attributionText = "";
                if (feedItem.getReason() != null) {
                    attributionText = feedItem.getReason().text;
                }
                // An empty attribution or CTA text makes that view INVISIBLE, so it still takes up
                // its space in the overlay.
                if (TextUtils.isEmpty(attributionText)) {
                    adAttribution.setVisibility(View.INVISIBLE);
                } else {
                    adAttribution.setText(attributionText);
                }
                String ctaText = feedItem.getCta_text();
                if (TextUtils.isEmpty(ctaText)) {
                    ctaButton.setVisibility(View.INVISIBLE);
                } else {
                    ctaButton.setText(ctaText);
                    ctaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button acts only for items with a Flint ad. It stores the
                            // current position, submits click tracking, then opens the
                            // click-through URL.
                            if (feedItem.getFlintAd() != null) {
                                resumePosition = videoView.getCurrentPosition();
                                FLAdManager.submitClickTracking(feedItem.getClickValue(), VastHelper.getClickTrackingUrls(feedItem), feedItem.getFlintAd());
                                FLAdManager.openAdUrl(v.getContext(), section, feedItem.getFlintAd(), VastHelper.getClickThroughUrl(feedItem));
                            }
                        }
                    });
                }
                adParams.addRule(RelativeLayout.BELOW, videoView.getId());
                layout.addView(adView, adParams);
            }

            // Asks for music-stream focus with the no-op listener; onPause and onCompletion give
            // it back.
            AudioManager amBackground = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (amBackground != null) {
                audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }
                };
                amBackground.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            initialized = true;
        } catch (Exception e) {
            log.errorThrowable(e);
        }
    }

    /**
     * Infers the orientation from the display size instead of the configuration. For example, 1080
     * by 1920 gives portrait, 1920 by 1080 gives landscape, and equal sides give square.
     */
    private int getScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();

        Point point;
        int orientation;

        point = new Point();
        display.getSize(point);

        if (point.x == point.y) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else { //if height and width of screen are different we calculate the orientation
            if (point.x < point.y) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces the root view to lay out and redraw again, then resizes the video with the stored
        // dimensions for the new orientation.
        View rootView = findContentView();
        if (rootView != null) {
            rootView.requestLayout();
            rootView.invalidate();
        }
        if (videoView != null) {
            int orientation = getScreenOrientation();
            videoView.setVideoLayout(videoWidth, videoHeight, orientation);
            applyLayoutForOrientation(orientation);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves and pauses only once the duration is known. The key matches the one onCreate reads
        // back from the saved state.
        if (videoView.getDuration() > 0) {
            resumePosition = videoView.getCurrentPosition();
            videoView.pause();
            outState.putInt("vast_resume_position", resumePosition);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        logger.debug("VideoAdActivity onPause");

        // Gives back the audio focus whenever the activity leaves the foreground.
        AudioManager amForeground = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (amForeground != null && audioFocusListener != null) {
                amForeground.abandonAudioFocus(audioFocusListener);
            }
        // The player is paused on the main thread, before super.onPause().
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        });
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        logger.debug("VideoAdActivity onPause");
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Hides a visible controller before the activity is torn down.
        if (controllerView != null && controllerView.isShowing()) {
            controllerView.hide();
        }
        super.onDestroy();
    }
}
