// Stand-in for the app maker's bottom-sheet library (com.flipboard.bottomsheet), written from this app's callers:
// a FrameLayout around a screen's content that shows a sheet view at its bottom, raised to the peek translation (or
// in full when there is none or the sheet is lower), dims the content behind it, and takes the sheet away on
// dismissSheet, a tap above the sheet or the back key. Its listeners hear each change of state.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN, PEEKED, EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final int DIM_COLOR = Color.argb(0x99, 0, 0, 0);

    private final View dimView;
    private final List<OnSheetStateChangeListener> listeners = new CopyOnWriteArrayList<>();
    private View sheetView;
    private BaseViewTransformer viewTransformer;
    private State state = State.HIDDEN;
    private float peekSheetTranslation;
    private boolean shouldDimContentView = true;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimView = new View(context);
        dimView.setBackgroundColor(DIM_COLOR);
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
        requestLayout();
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
        dimView.setBackgroundColor(shouldDimContentView ? DIM_COLOR : Color.TRANSPARENT);
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    public void showWithSheetView(View sheetView, BaseViewTransformer viewTransformer) {
        if (this.sheetView != null) {
            dismissSheet();
        }
        ViewGroup.LayoutParams params = sheetView.getLayoutParams();
        LayoutParams sheetParams = params == null
                ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : params instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) params) : new LayoutParams(params);
        sheetParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        this.sheetView = sheetView;
        this.viewTransformer = viewTransformer;
        dimView.setAlpha(0f);
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(sheetView, sheetParams);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * In this stub the sheet is removed at once, while the library's BottomSheetLayout animates it
     * down before removing it.
     */
    public void dismissSheet() {
        View sheet = sheetView;
        if (sheet == null) {
            return;
        }
        float maxTranslation = maxTranslation(sheet);
        BaseViewTransformer transformer = viewTransformer;
        sheetView = null;
        viewTransformer = null;
        removeView(sheet);
        removeView(dimView);
        setFocusableInTouchMode(false);
        if (transformer != null) {
            transformer.transformView(0f, maxTranslation, this, contentView());
        }
        setState(State.HIDDEN);
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The sheet is placed straight at its peek or full position on each layout and cannot be
     * dragged, unlike the library, which animates it in and lets the user drag it between peeked
     * and expanded.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View sheet = sheetView;
        if (sheet == null) {
            return;
        }
        float maxTranslation = maxTranslation(sheet);
        boolean peeked = peekSheetTranslation > 0f && peekSheetTranslation < maxTranslation;
        float translation = peeked ? peekSheetTranslation : maxTranslation;
        sheet.setTranslationY(sheet.getHeight() - translation);
        dimView.setAlpha(maxTranslation > 0f ? translation / maxTranslation : 1f);
        if (viewTransformer != null) {
            viewTransformer.transformView(translation, maxTranslation, this, contentView());
        }
        setState(peeked ? State.PEEKED : State.EXPANDED);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isAboveSheet(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sheetView == null) {
            return super.onTouchEvent(event);
        }
        // While the sheet shows, the content behind it takes no touches; a tap above the sheet closes it.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isAboveSheet(event)) {
            dismissSheet();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (sheetView != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                dismissSheet();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isAboveSheet(MotionEvent event) {
        return sheetView != null && event.getY() < sheetView.getY();
    }

    private float maxTranslation(View sheet) {
        return Math.min(sheet.getHeight(), getHeight());
    }

    /** The first child that is the layout's own content, else the layout itself. */
    private View contentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != dimView && child != sheetView) {
                return child;
            }
        }
        return this;
    }

    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (OnSheetStateChangeListener listener : listeners) {
            listener.onSheetStateChanged(newState);
        }
    }
}
