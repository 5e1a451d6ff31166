package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A row of dots under a carousel, one per page; the dot of the current page is filled, and the
 * highlight slides with the scroll. The style ("light" or any other) picks the dot colour.
 */
public class PagerIndicatorStrip extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dotColor;
    private final float radius;
    private int count;
    private float position;

    public PagerIndicatorStrip(Context context, String style, CarouselView carouselView) {
        super(context);
        dotColor = "light".equals(style) ? Color.WHITE : Color.DKGRAY;
        radius = 3 * context.getResources().getDisplayMetrics().density;
    }

    public void setIndicatorCount(int count) {
        this.count = count;
        requestLayout();
        invalidate();
    }

    public void setScrollPosition(int position, float offset) {
        this.position = position + offset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize((int) (radius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = radius * 4;
        float left = (getWidth() - step * (count - 1)) / 2;
        float y = getHeight() / 2f;
        paint.setColor(dotColor);
        for (int i = 0; i < count; i++) {
            paint.setAlpha(Math.abs(i - position) < 0.5f ? 255 : 80);
            canvas.drawCircle(left + i * step, y, radius, paint);
        }
    }
}
