package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup base with helpers for measuring children and laying them out by gravity. Children
 * always get margin layout params, so measureChildWithMargins works on any of them.
 */
public abstract class FLViewGroup extends ViewGroup {

    public FLViewGroup(Context context) {
        super(context);
    }

    public FLViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FLViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /** Measures a child that is present and not gone, inside the given specs. */
    public void measureChildView(View child, int widthMeasureSpec, int heightMeasureSpec) {
        if (isShown(child)) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
    }

    /** The height a child takes, margins included; 0 for a missing or gone child. */
    public int getMeasuredChildHeight(View child) {
        if (!isShown(child)) {
            return 0;
        }
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    /** Lays the child out with its top at top, placed between left and right by gravity; returns the height taken. */
    public int layoutChildFromTop(View child, int top, int left, int right, int gravity) {
        if (!isShown(child)) {
            return 0;
        }
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int x = horizontalPosition(child, left, right, gravity);
        int y = top + lp.topMargin;
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        return getMeasuredChildHeight(child);
    }

    /** Lays the child out with its bottom at bottom, placed between left and right by gravity; returns the height taken. */
    public int layoutChildFromBottom(View child, int bottom, int left, int right, int gravity) {
        if (!isShown(child)) {
            return 0;
        }
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int x = horizontalPosition(child, left, right, gravity);
        int y = bottom - lp.bottomMargin - child.getMeasuredHeight();
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        return getMeasuredChildHeight(child);
    }

    /** Centres the child in the given bounds. */
    public void layoutChildInBounds(View child, int left, int top, int right, int bottom) {
        if (!isShown(child)) {
            return;
        }
        int x = left + (right - left - child.getMeasuredWidth()) / 2;
        int y = top + (bottom - top - child.getMeasuredHeight()) / 2;
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
    }

    /** Same as layoutChildFromTop. */
    public int layoutHorizontalGravity(View child, int top, int left, int right, int gravity) {
        return layoutChildFromTop(child, top, left, right, gravity);
    }

    /** Lays the child out ending at y, placed between left and right by gravity. */
    public void layoutVerticalGravity(View child, int y, int left, int right, int gravity) {
        layoutChildFromBottom(child, y, left, right, gravity);
    }

    /** Lays the view out from left, placed between top and bottom by gravity; returns the width taken. */
    public static int layoutLeft(View view, int left, int top, int bottom, int gravity) {
        if (!isShown(view)) {
            return 0;
        }
        MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
        int x = left + lp.leftMargin;
        int y = verticalPosition(view, top, bottom, gravity);
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        return view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    /** Lays the view out ending at right, placed between top and bottom by gravity; returns the width taken. */
    public static int layoutRight(View view, int right, int top, int bottom, int gravity) {
        if (!isShown(view)) {
            return 0;
        }
        MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
        int x = right - lp.rightMargin - view.getMeasuredWidth();
        int y = verticalPosition(view, top, bottom, gravity);
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        return view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static boolean isShown(View child) {
        return child != null && child.getVisibility() != GONE;
    }

    private static int horizontalPosition(View child, int left, int right, int gravity) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return left + (right - left - child.getMeasuredWidth()) / 2;
            case Gravity.RIGHT:
            case Gravity.END:
                return right - lp.rightMargin - child.getMeasuredWidth();
            default:
                return left + lp.leftMargin;
        }
    }

    private static int verticalPosition(View child, int top, int bottom, int gravity) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                return top + (bottom - top - child.getMeasuredHeight()) / 2;
            case Gravity.BOTTOM:
                return bottom - lp.bottomMargin - child.getMeasuredHeight();
            default:
                return top + lp.topMargin;
        }
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
