/*
 * Holds pages that the FlipAdapter creates and stores them by position in a sparse array. populate
 * keeps only a window of pages around currentItem and shows the current one. Touches flow through
 * onInterceptTouchEvent or onTouchEvent into startDrag, drag and release. While dragging, the
 * current page slides and the scrubber alpha fades. A release past the threshold calls flipTo,
 * which moves currentItem, rebuilds the window and notifies the state, progress and page listeners
 * and the global FlipUtil. Adapter data changes come back through the data-set observer, which
 * re-keys the kept pages before repopulating.
 */
package flipboard.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.flipping.FlipUtil;
import flipboard.app.flipping.FlippingContainer;
import flipboard.toolbox.flipping.FLViewIntf;

/**
 * The page-flipping pager of a section. The adapter's pages fill the view and only the current
 * one shows; a horizontal drag flips to the next (leftwards) or previous (rightwards) page once
 * it passes a third of the width. Dragging before the first page or past the last one pulls in
 * the over-flip views, whose listeners hear how far (0..1 of the width) they were pulled.
 */
public class FlipView extends FlippingContainer implements ViewPagerInterface {

    public enum FlipState {IDLE, DRAGGING, FLIPPING}

    public interface OnFlipStateChangeListener {
        void onFlipStateChanged(FlipState state);
    }

    public interface OnOverFlipListener {
        void onOverFlip(float percentOverScrolled);

        void onOverFlipRelease(float percentOverScrolled);
    }

    public interface OnFlipProgressChangeListener {
        void onFlipProgressChanged(float progress, int oldIndex, int newIndex);
    }

    public interface OnPageChangeListener {
        void onPageChanged(int position, boolean byTouching);
    }

    /**
     * On a 900 px wide view, a released drag of 300 px flips the page, while one of 299 px springs
     * back.
     */
    private static final float FLIP_THRESHOLD = 1 / 3f;

    private FlipAdapter adapter;
    /**
     * Adapter objects by position; populate destroys, through the adapter, any object that falls
     * outside currentItem plus or minus offscreenPageLimit.
     */
    private final SparseArray<Object> pages = new SparseArray<>();
    /**
     * The page last told it became visible, so it can be told when another page replaces it.
     */
    private View shownPage;
    private int currentItem;
    /**
     * setOffscreenPageLimit keeps this at 1 or more.
     */
    private int offscreenPageLimit = 1;
    private FlipState state = FlipState.IDLE;
    private boolean blockParentTouchesAfterFirstPage;

    /**
     * This single listener hears a page change before the listeners in the list.
     */
    private OnPageChangeListener pageChangeListener;
    private final List<OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    private final List<OnFlipStateChangeListener> flipStateListeners = new ArrayList<>();
    private final List<OnFlipProgressChangeListener> progressListeners = new ArrayList<>();

    private View overFlipView;
    private OnOverFlipListener overFlipListener;
    private View endOverFlipView;
    private OnOverFlipListener endOverFlipListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Set by startDrag and cleared by release; onTouchEvent drags and releases only while it is
     * set.
     */
    private boolean dragging;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public FlipView(Context context) {
        this(context, null);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A touch must move farther than this before it counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The old adapter's pages are destroyed and its observer removed before switching. The
     * position resets to 0; with a null adapter the view holds no adapter pages.
     */
    public void setAdapter(FlipAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
            for (int i = 0; i < pages.size(); i++) {
                this.adapter.destroyItem(this, pages.valueAt(i));
            }
            pages.clear();
        }
        this.adapter = adapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
            populate();
        }
    }

    public FlipAdapter getAdapter() {
        return adapter;
    }

    /** Adds a page view the adapter made; {@code atFront} puts it under the other pages. */
    public void addPage(View page, boolean atFront) {
        if (atFront) {
            addView(page, 0);
        } else {
            addView(page);
        }
    }

    public void setOffscreenPageLimit(int limit) {
        // A limit of 0 or below becomes 1; populate then grows or shrinks the window at once.
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    @Override
    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public View getCurrentView() {
        // Null when no page exists at the current position, as with no adapter or an empty one.
        Object object = pages.get(currentItem);
        return object == null ? null : viewFor(object);
    }

    @Override
    public void setCurrentItem(int position) {
        setCurrentItem(position, true);
    }

    @Override
    public void setCurrentItem(int position, boolean animate) {
        // Goes straight to flipTo with byUser false, so page listeners hear that no touch caused
        // the change.
        flipTo(position, false);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListeners.add(listener);
    }

    public void addOnFlipStateChangeListener(OnFlipStateChangeListener listener) {
        flipStateListeners.add(listener);
    }

    public void removeOnFlipStateChangeListener(OnFlipStateChangeListener listener) {
        flipStateListeners.remove(listener);
    }

    public void addOnFlipProgressChangeListener(OnFlipProgressChangeListener listener) {
        progressListeners.add(listener);
    }

    /** The view pulled in before the first page. */
    public void addOverFlipView(View view, OnOverFlipListener listener) {
        if (overFlipView != null) {
            removeView(overFlipView);
        }
        overFlipView = view;
        overFlipListener = listener;
        // Starts hidden; drag shows it only while the user pulls past an end.
        view.setVisibility(INVISIBLE);
        addView(view);
    }

    /** The view pulled in past the last page. */
    public void addEndOverFlipView(View view, OnOverFlipListener listener) {
        if (endOverFlipView != null) {
            removeView(endOverFlipView);
        }
        endOverFlipView = view;
        endOverFlipListener = listener;
        view.setVisibility(INVISIBLE);
        addView(view);
    }

    public void setBlockParentTouchesAfterFirstPage(boolean block) {
        blockParentTouchesAfterFirstPage = block;
    }

    private int count() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private View viewFor(Object object) {
        // Linear search over the children; the adapter decides which child belongs to an object.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (adapter.isViewFromObject(child, object)) {
                return child;
            }
        }
        return null;
    }

    private void dataSetChanged() {
        SparseArray<Object> kept = new SparseArray<>();
        for (int i = 0; i < pages.size(); i++) {
            Object object = pages.valueAt(i);
            // Each kept object is asked for its new position. It is destroyed if the adapter no
            // longer lists it, if its position is past the new count, or if an earlier object
            // already took that position.
            int position = adapter.getItemPosition(object);
            if (position == FlipAdapter.POSITION_NONE || position >= count() || kept.get(position) != null) {
                adapter.destroyItem(this, object);
            } else {
                kept.put(position, object);
            }
        }
        // The surviving objects are stored under their new positions, so a page that moved keeps
        // its view.
        pages.clear();
        for (int i = 0; i < kept.size(); i++) {
            pages.put(kept.keyAt(i), kept.valueAt(i));
        }
        if (currentItem >= count()) {
            // Example: the count shrinks from 5 to 3 with currentItem 4, so currentItem becomes 2.
            // An empty adapter gives 0.
            currentItem = Math.max(0, count() - 1);
        }
        populate();
    }

    /** Builds the pages around the current one, drops the others and shows the current one. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        // Example: currentItem 5, limit 1 and count 6 give the window 4..5. With count 0, last is
        // -1 and no page is created.
        int first = Math.max(0, currentItem - offscreenPageLimit);
        int last = Math.min(count() - 1, currentItem + offscreenPageLimit);
        // Walks backwards because removeAt shifts the entries that follow.
        for (int i = pages.size() - 1; i >= 0; i--) {
            int position = pages.keyAt(i);
            if (position < first || position > last) {
                adapter.destroyItem(this, pages.valueAt(i));
                pages.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (pages.get(position) == null) {
                pages.put(position, adapter.instantiateItem(this, position));
            }
        }
        // Resets visibility and offset so that only the current page shows, unmoved.
        showCurrent(0);
    }

    private void showCurrent(float offset) {
        View current = getCurrentView();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The over-flip views' visibility belongs to drag and release, not to page switching.
            if (child == overFlipView || child == endOverFlipView) {
                continue;
            }
            child.setVisibility(child == current ? VISIBLE : INVISIBLE);
            child.setTranslationX(child == current ? offset : 0);
        }
        // The page that leaves the screen and the one that comes on hear of it.
        if (current != shownPage) {
            if (shownPage instanceof FLViewIntf) {
                ((FLViewIntf) shownPage).onVisibilityChanged(false);
            }
            shownPage = current;
            if (current instanceof FLViewIntf) {
                ((FLViewIntf) current).onVisibilityChanged(true);
            }
        }
    }

    private void setState(FlipState newState) {
        // Listeners hear only real changes; iterating over a copy lets a listener remove itself
        // during the call.
        if (state != newState) {
            state = newState;
            for (OnFlipStateChangeListener listener : new ArrayList<>(flipStateListeners)) {
                listener.onFlipStateChanged(newState);
            }
        }
    }

    private void flipTo(int position, boolean byUser) {
        if (adapter == null || count() == 0) {
            return;
        }
        // Clamps into range: position 10 with count 4 becomes 3, and -1 becomes 0.
        position = Math.max(0, Math.min(count() - 1, position));
        int old = currentItem;
        // The order is: FLIPPING state, global start, move and repopulate, progress at 1, page
        // listeners, global end. Flipping to the same page only re-centers it.
        if (position != old) {
            setState(FlipState.FLIPPING);
            FlipUtil.flipStarted(this);
            currentItem = position;
            populate();
            for (OnFlipProgressChangeListener listener : new ArrayList<>(progressListeners)) {
                listener.onFlipProgressChanged(1f, old, position);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged(position, byUser);
            }
            for (OnPageChangeListener listener : new ArrayList<>(pageChangeListeners)) {
                listener.onPageChanged(position, byUser);
            }
            FlipUtil.flipEnded(this, position);
        } else {
            showCurrent(0);
        }
        // Both branches end in IDLE, which also ends a DRAGGING state after a release.
        setState(FlipState.IDLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims the gesture only when the horizontal movement passes the slop and exceeds the
        // vertical one, so vertical scrolling inside a page stays with the child. Returning true
        // sends the rest of the gesture to onTouchEvent.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                blockParent();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    startDrag();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Measured from downX, which the last ACTION_DOWN set.
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                blockParent();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Here the gesture is already this view's, so only the slop is checked, not the
                // direction.
                if (!dragging && Math.abs(dx) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    drag(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancel is released as dx 0, a fraction of 0, so the page springs back.
                    release(ev.getActionMasked() == MotionEvent.ACTION_UP ? dx : 0);
                }
                return true;
            default:
                return true;
        }
    }

    private void blockParent() {
        ViewParent parent = getParent();
        // When enabled, the parent may not take over the gesture from the second page on; on the
        // first page the parent can still handle the swipe.
        if (parent != null && blockParentTouchesAfterFirstPage && currentItem > 0) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private void startDrag() {
        dragging = true;
        setState(FlipState.DRAGGING);
        View current = getCurrentView();
        if (current instanceof FLViewIntf) {
            ((FLViewIntf) current).onScrollingChanged(true);
        }
    }

    private float fraction(float dx) {
        // Example: width 1000 and dx -450 give 0.45. The result is capped at 1, and a view not yet
        // laid out gives 0.
        return getWidth() == 0 ? 0 : Math.min(1f, Math.abs(dx) / getWidth());
    }

    /** The over-flip view the drag pulls in, or null when a real page lies that way. */
    private View overFlipViewFor(float dx) {
        // A positive dx is a rightwards drag, toward the previous page, which page 0 does not
        // have.
        if (dx > 0 && currentItem == 0) {
            return overFlipView;
        }
        if (dx < 0 && currentItem >= count() - 1) {
            return endOverFlipView;
        }
        return null;
    }

    private void drag(float dx) {
        float fraction = fraction(dx);
        // Example: a fraction of 0.45 gives alpha 140.
        setScrubberAlpha((int) (255 * (1 - fraction)));
        View over = overFlipViewFor(dx);
        if (over != null) {
            over.setVisibility(VISIBLE);
            OnOverFlipListener listener = over == overFlipView ? overFlipListener : endOverFlipListener;
            if (listener != null) {
                listener.onOverFlip(fraction);
            }
            // While an over-flip view is pulled, the current page stays put and no progress is
            // reported.
            return;
        }
        showCurrent(dx);
        // If no over-flip view was added, the target can be -1 or count; flipTo clamps it on
        // release.
        int target = dx < 0 ? currentItem + 1 : currentItem - 1;
        for (OnFlipProgressChangeListener listener : new ArrayList<>(progressListeners)) {
            listener.onFlipProgressChanged(fraction, currentItem, target);
        }
    }

    private void release(float dx) {
        dragging = false;
        float fraction = fraction(dx);
        // The scrubber returns to fully opaque whatever the outcome.
        setScrubberAlpha(255);
        View current = getCurrentView();
        if (current instanceof FLViewIntf) {
            ((FLViewIntf) current).onScrollingChanged(false);
        }
        View over = overFlipViewFor(dx);
        if (over != null) {
            over.setVisibility(INVISIBLE);
            OnOverFlipListener listener = over == overFlipView ? overFlipListener : endOverFlipListener;
            if (listener != null) {
                listener.onOverFlipRelease(fraction);
            }
            // Pulling past an end never changes the page; the listener gets the final fraction.
            showCurrent(0);
            setState(FlipState.IDLE);
        } else if (fraction >= FLIP_THRESHOLD) {
            // A leftwards drag (negative dx) goes to the next page, and a rightwards drag to the
            // previous one; byUser is true.
            flipTo(dx < 0 ? currentItem + 1 : currentItem - 1, true);
        } else {
            showCurrent(0);
            setState(FlipState.IDLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Every child is made exactly this view's size, whatever its own layout parameters ask.
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // All children share the same bounds; dragging moves a page only through its
            // translationX.
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }
}
