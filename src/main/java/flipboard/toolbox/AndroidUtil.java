package flipboard.toolbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.PopupWindow;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Android helpers: screen metrics, dp conversion, keyboard, animations, colours, files.
 */
public class AndroidUtil {

    /** Set while the app runs under tests. */
    public static boolean isTesting = true;

    private static Handler mainHandler;

    /** Popovers showing, with the activity they show over. */
    private static final Map<PopupWindow, Activity> popovers = new WeakHashMap<>();

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** The width of the display in its current orientation. */
    public static int getDisplayWidth() {
        return metrics().widthPixels;
    }

    /** The height of the display in its current orientation. */
    public static int getDisplayHeight() {
        return metrics().heightPixels;
    }

    public static boolean isLandscape() {
        return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** Runs the runnable on the main thread, after what is already queued there. */
    public static synchronized void post(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * metrics().density);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** dp to pixels, at most the available height. */
    public static int dpToPxForHeight(float dp, int availableHeight) {
        return Math.min(dpToPx(dp), availableHeight);
    }

    /**
     * The scale that fits an image of the given size (in dp) on the screen; never more than 1.
     */
    public static float getImageScale(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 1f;
        }
        float scale = Math.min(getScreenWidth() / (float) dpToPx(width), getScreenHeight() / (float) dpToPx(height));
        return Math.min(1f, scale);
    }

    /** An image width in dp to pixels, at most the screen width. */
    public static int toImageWidth(float width) {
        return Math.min(dpToPx(width), getScreenWidth());
    }

    /** An image height in dp to pixels, at most the available height. */
    public static int toImageHeight(float height, int availableHeight) {
        return dpToPxForHeight(height, availableHeight);
    }

    /** A short horizontal shake, e.g. for a field whose input was refused. */
    public static Animator shakeAnimator(View view) {
        float d = dpToPx(8f);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, d, -d, d, -d, d / 2, -d / 2, 0);
        animator.setDuration(400);
        return animator;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Remembers a popover shown over the activity, for {@link #dismissPopovers(Activity)}. */
    public static void trackPopover(Activity activity, PopupWindow popover) {
        popovers.put(popover, activity);
    }

    /** Dismisses the popovers showing over the activity. */
    public static void dismissPopovers(Activity activity) {
        List<PopupWindow> toDismiss = new ArrayList<>();
        for (Map.Entry<PopupWindow, Activity> e : popovers.entrySet()) {
            if (e.getValue() == activity) {
                toDismiss.add(e.getKey());
            }
        }
        for (PopupWindow popover : toDismiss) {
            popovers.remove(popover);
            if (popover.isShowing()) {
                popover.dismiss();
            }
        }
    }

    public static void setLayerType(View view, int layerType) {
        if (view != null && view.getLayerType() != layerType) {
            view.setLayerType(layerType, null);
        }
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Creates a new empty file in the named directory of the app's files.
     *
     * @return the file, or null if it could not be created
     */
    public static File createFile(Context context, String dir, String name) {
        File directory = new File(context.getFilesDir(), dir);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        File file = new File(directory, name);
        try {
            return file.createNewFile() || file.isFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** Mixes two colours, channel by channel: ratio 0 gives from, 1 gives to. */
    public static int blendColors(int from, int to, float ratio) {
        float inverse = 1f - ratio;
        int a = (int) (((from >>> 24) & 0xff) * inverse + ((to >>> 24) & 0xff) * ratio);
        int r = (int) (((from >> 16) & 0xff) * inverse + ((to >> 16) & 0xff) * ratio);
        int g = (int) (((from >> 8) & 0xff) * inverse + ((to >> 8) & 0xff) * ratio);
        int b = (int) ((from & 0xff) * inverse + (to & 0xff) * ratio);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * When the installed package was built, as "yyyy-MM-dd HH:mm, Z" (the time of its classes.dex),
     * or "unknown".
     */
    public static String getBuildDate(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry dex = apk.getEntry("classes.dex");
            if (dex == null || dex.getTime() <= 0) {
                return "unknown";
            }
            return new SimpleDateFormat("yyyy-MM-dd HH:mm, Z", Locale.US).format(new Date(dex.getTime()));
        } catch (IOException | RuntimeException e) {
            return "unknown";
        }
    }

    /**
     * The WebView's default user agent (null when it cannot be had) and whether it was modified:
     * a default agent that no longer names Android.
     */
    public static Pair<String, Boolean> getDefaultUserAgent(Context context) {
        String agent;
        try {
            agent = WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            agent = null;
        }
        boolean modified = agent != null && !agent.contains("Android");
        return new Pair<>(agent, modified);
    }
}
