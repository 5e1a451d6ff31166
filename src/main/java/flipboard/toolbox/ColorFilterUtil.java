package flipboard.toolbox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Colour parsing and drawable tinting.
 */
public class ColorFilterUtil {

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or the same without '#'; a missing or unreadable colour gives
     * transparent (0).
     */
    public static int parseColor(String color) {
        if (color == null || color.isEmpty()) {
            return Color.TRANSPARENT;
        }
        try {
            return Color.parseColor(color.charAt(0) == '#' ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    /** The drawable, tinted with the colour. */
    public static Drawable tint(Drawable drawable, int color) {
        Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /** A filter that paints with the colour resource, keeping the alpha of what it filters. */
    public static ColorFilter createColorFilter(Context context, int colorRes) {
        return new PorterDuffColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
    }
}
