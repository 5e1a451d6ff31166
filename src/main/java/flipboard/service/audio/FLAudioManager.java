package flipboard.service.audio;

import flipboard.model.FeedItem;

/**
 * The audio player's state. {@link #instance} is null while no audio has been played, which is
 * always so here: this build has no audio playback (stand-in).
 */
public class FLAudioManager {
    public enum AudioState {PLAYING, BUFFERING, PAUSED, STOPPED}

    public static FLAudioManager instance;

    private AudioState state = AudioState.STOPPED;
    private FeedItem currentItem;

    public boolean isPlaying() {
        return state == AudioState.PLAYING;
    }

    public boolean isBuffering() {
        return state == AudioState.BUFFERING;
    }

    public FeedItem getCurrentItem() {
        return currentItem;
    }
}
