/*
 * Adds to the support Toolbar a divider drawn in onDraw, a custom title view swapped by layout id,
 * a spinner and a follow button that are each built on first use and placed at the end of the bar,
 * a chain of menu click listeners, and an up-arrow handler. The follow button calls
 * UserDataCache.addSection on the io scheduler and handles the result on the main thread. It hides
 * itself on success and only logs a failure.
 */
package flipboard.gui.actionbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.app.Activity;
import android.content.Intent;

import flipboard.activities.LaunchActivity;
import flipboard.app.R;
import flipboard.io.UserDataCache;
import flipboard.service.Section;
import flipboard.util.Log;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's toolbar: a light (see-through) or dark dress, an optional custom title view, a thin
 * divider along its bottom, a loading spinner and menu helpers that leave missing items alone.
 */
public class FLToolbar extends Toolbar {
    /**
     * The one dispatcher installed by addOnMenuItemClickListener checks these listeners in the
     * order they were added.
     */
    private final List<OnMenuItemClickListener> menuItemClickListeners = new ArrayList<>();
    private final Paint dividerPaint = new Paint();
    private boolean dividerEnabled;
    private View titleView;
    private ProgressBar loadingIndicator;

    public FLToolbar(Context context) {
        this(context, null);
    }

    public FLToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black at alpha 0x33, about 20% opacity, so the divider darkens whatever lies beneath it.
        dividerPaint.setColor(Color.argb(0x33, 0, 0, 0));
        // A ViewGroup skips onDraw by default; without this call the divider would never be drawn.
        setWillNotDraw(false);
    }

    /** The light dress lets the page show through: no background or a transparent one. */
    public boolean isLightStyle() {
        Drawable background = getBackground();
        // A ColorDrawable of any colour with alpha 0 counts as light; any other drawable, such as
        // a gradient, counts as dark.
        return background == null || (background instanceof ColorDrawable && Color.alpha(((ColorDrawable) background).getColor()) == 0);
    }

    /** Adds a listener beside the others; the first that claims a click ends the round. */
    public void addOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListeners.add(listener);
        // Each call installs a fresh dispatcher over the shared list, so no earlier listener is
        // lost. A direct call to setOnMenuItemClickListener would replace the dispatcher and skip
        // the list.
        setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                for (OnMenuItemClickListener clickListener : menuItemClickListeners) {
                    if (clickListener.onMenuItemClick(item)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void setMenuItemVisible(int id, boolean visible) {
        // findItem gives null for an id missing from the current menu, and such ids are ignored.
        MenuItem item = getMenu().findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public void setMenuItemTitle(int id, String title) {
        MenuItem item = getMenu().findItem(id);
        if (item != null) {
            item.setTitle(title);
        }
    }

    public MenuItem addMenuItem(String title) {
        return getMenu().add(title);
    }

    public void setCustomTitleView(@LayoutRes int layoutId) {
        // The previous title view is removed first, so at most one custom title is attached.
        // Inflating with attachToRoot false builds the layout params from this toolbar and leaves
        // attaching to addView.
        if (titleView != null) {
            removeView(titleView);
        }
        titleView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(titleView);
    }

    public View getTitleView() {
        return titleView;
    }

    public void setDividerEnabled(boolean enabled) {
        dividerEnabled = enabled;
        invalidate();
    }

    /** A small spinner at the end of the bar, hidden until the caller shows it. */
    public ProgressBar getLoadingIndicator() {
        // The spinner is built and added on the first request; later calls return the same view.
        if (loadingIndicator == null) {
            loadingIndicator = new ProgressBar(getContext());
            loadingIndicator.setIndeterminate(true);
            loadingIndicator.setVisibility(View.GONE);
            // 24 dp in pixels, for example 72 px at density 3.
            int size = (int) (24 * getResources().getDisplayMetrics().density);
            LayoutParams params = new LayoutParams(size, size);
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            addView(loadingIndicator, params);
        }
        return loadingIndicator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dividerEnabled) {
            // The divider is at least 1 px thick and 1 dp on denser screens (3 px at density 3).
            // It is drawn along the bottom edge over the toolbar's own drawing.
            canvas.drawRect(0, getHeight() - Math.max(1, getResources().getDisplayMetrics().density), getWidth(), getHeight(), dividerPaint);
        }
    }

    /**
     * Null until setFollowSection first builds it, which is why setFollowButtonVisibility checks
     * for it.
     */
    private TextView followButton;

    /** Toolbars keep nothing between pages, so there is nothing to set up before one is shown. */
    public static void prepare() {
    }

    /** Shows a follow button that adds section to the user's favourites, then hides itself. */
    public void setFollowSection(final Section section, final String navFrom) {
        // The button is created once. Later calls reuse it, show it again and replace its click
        // listener with one for the new section.
        if (followButton == null) {
            followButton = new TextView(getContext());
            followButton.setText(R.string.follow_button);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            addView(followButton, params);
        }
        followButton.setVisibility(View.VISIBLE);
        followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // addSection runs on the io scheduler and its result is delivered on the main
                // thread, where hiding the button can touch the view.
                UserDataCache.addSection(section, navFrom)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object response) {
                                setFollowButtonVisibility(View.GONE);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable e) {
                                // On failure the section's remote id and the error are logged, and
                                // the button stays visible and clickable.
                                Log.main.warn("follow %s failed: %s", section.meta.getRemoteid(), e);
                            }
                        });
            }
        });
    }

    public void setFollowButtonVisibility(int visibility) {
        if (followButton != null) {
            followButton.setVisibility(visibility);
        }
    }

    /**
     * Shows or hides the up arrow. A press goes to listener when one is given; a screen opened from
     * another app goes to the app's start screen, any other goes back.
     */
    public void updateNavigation(boolean showNavigation, final boolean openedFromThirdParty, final OnClickListener listener) {
        if (!showNavigation) {
            // Passing null removes the icon; any click listener set earlier is left in place.
            setNavigationIcon(null);
            return;
        }
        setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        setNavigationOnClickListener(listener != null ? listener : new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the context is not itself an Activity, for example a wrapped context, a press
                // does nothing.
                if (!(getContext() instanceof Activity)) {
                    return;
                }
                Activity activity = (Activity) getContext();
                if (openedFromThirdParty) {
                    Intent intent = LaunchActivity.getLaunchIntent(activity);
                    // CLEAR_TOP with SINGLE_TOP brings an existing launch screen forward and drops
                    // the screens above it instead of stacking a new copy; finish then closes this
                    // screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    activity.onBackPressed();
                }
            }
        });
    }
}
