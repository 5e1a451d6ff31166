/*
 * Draws an isosceles triangle with its apex at the top middle and its base along the bottom edge,
 * filling whatever size the view gets. setSize stores the wanted size, which onMeasure offers
 * through resolveSize, so the parent's specs can shrink or override it.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled triangle pointing up from its base (turn it with setRotation), such as the pointer of
 * a caption bubble.
 */
public class TriangleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Both start at 0, so a view never given a size measures to 0 under wrap_content.
     */
    private int triangleWidth;
    private int triangleHeight;

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setSize(int width, int height) {
        triangleWidth = width;
        triangleHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(triangleWidth, widthMeasureSpec), resolveSize(triangleHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw from the current width and height, so size changes
        // need no extra step.
        path.reset();
        path.moveTo(0, getHeight());
        path.lineTo(getWidth() / 2f, 0);
        path.lineTo(getWidth(), getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }
}
