/*
 * Draws a horizontal row of filled dots, one per counted item, centred in the padded content area,
 * with the dot at the current index in the selected color and the rest in the normal color.
 * onMeasure and onDraw both use rowWidth(), so the measured width matches the drawn row.
 */
package android.enlude.enlu.widget;

import android.content.Context;
import android.enlude.enlu.R;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, the current page's dot in red.
 */
public class IndicatorView extends View {
    private int indicatorCount;
    private int curIndicatorIndex;

    private Paint paint;
    private float radius;
    private float space;
    private int normalColor;
    private int selectedColor;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are dp turned into pixels: at density 2 the radius is 8 px and the gap is 20 px.
        radius = 4 * density;
        space = 10 * density;
        normalColor = context.getResources().getColor(R.color.gray_color);
        selectedColor = context.getResources().getColor(R.color.red_color);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setIndicatorCount(int count) {
        indicatorCount = count;
        // A current index past the new count is reset to 0.
        if (curIndicatorIndex >= count) {
            curIndicatorIndex = 0;
        }
        // The count changes the row's width, so a new layout is needed as well as a redraw.
        requestLayout();
        invalidate();
    }

    public void setCurIndicatorIndex(int index) {
        // The index is stored unchecked; outside 0 to count-1, no dot gets the selected color.
        curIndicatorIndex = index;
        invalidate();
    }

    private float rowWidth() {
        // At density 2 with 3 dots, the width is 3 * 16 + 2 * 20 = 88 px; a count of zero or less
        // gives 0.
        return indicatorCount <= 0 ? 0 : indicatorCount * 2 * radius + (indicatorCount - 1) * space;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(rowWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicatorCount <= 0) {
            return;
        }
        // the row is centred in the content area
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The first centre is the row's left edge plus one radius: content width 100 and row 88
        // give 6 + 8 = 14.
        float x = getPaddingLeft() + (contentWidth - rowWidth()) / 2 + radius;
        float y = getPaddingTop() + contentHeight / 2f;
        for (int i = 0; i < indicatorCount; i++) {
            paint.setColor(i == curIndicatorIndex ? selectedColor : normalColor);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + space;
        }
    }
}
