/*
 * Draws a two-part horizontal bar that fills the whole view. The used share runs from the left
 * edge and the free part fills the rest. setRatios stores a clamped share and requests a redraw.
 * onDraw reads that share on each pass and reuses one Paint by switching its colour between the
 * two rectangles.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A horizontal bar: the used share from the left in one colour, the free rest in a dimmer one.
 */
public class LinearColorBar extends LinearLayout {

    private static final int USED_COLOR = 0xfff0a030;
    private static final int FREE_COLOR = 0xff4a4a4a;

    private int mUsedPercent = 0;
    private final Paint mPaint = new Paint();

    public LinearColorBar(Context context) {
        super(context);
        // A LinearLayout skips onDraw by default, so without this the bar would never be painted.
        setWillNotDraw(false);
    }

    public LinearColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * usedPercent runs from 0 to 100.
     */
    public void setRatios(int usedPercent) {
        // Out-of-range input is clamped: 150 becomes 100 and -5 becomes 0, so usedEnd never passes
        // the width.
        mUsedPercent = Math.max(0, Math.min(100, usedPercent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Multiplies before dividing in integer math. Width 300 at 45 gives 300*45/100 = 135, and
        // the free part then spans 135 to 300.
        int usedEnd = width * mUsedPercent / 100;

        mPaint.setColor(USED_COLOR);
        canvas.drawRect(0, 0, usedEnd, height, mPaint);
        mPaint.setColor(FREE_COLOR);
        canvas.drawRect(usedEnd, 0, width, height, mPaint);
    }
}
