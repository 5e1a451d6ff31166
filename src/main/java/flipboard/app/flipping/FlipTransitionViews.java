package flipboard.app.flipping;

import android.graphics.drawable.Drawable;

/**
 * The flip transition into the reading view; {@link Params} carries its look.
 */
public class FlipTransitionViews {
    public static class Params {
        public int statusBarColor;
        public String transitionFromText;
        public String transitionToText;
        public Drawable topShadow;
        public Drawable tapOverlay;
        public String tapToTurnText;
        public String readingFromText;
        public int shareBarHeight;
        public String flipSetting;
        public boolean reverse;
        public boolean flipPortrait;
    }
}
