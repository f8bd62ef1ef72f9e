/*
 * Shows a translucent bitmap in the drag layer. show places it there, move shifts it by
 * translation so moving needs no new layout, and remove takes it out again.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * The image of a dragged view. It lies in the drag layer and follows the finger, held at the
 * point where the finger first touched the view.
 */
public class DragView extends View {
    private final Bitmap mBitmap;
    private final Paint mPaint = new Paint();
    private final int mRegistrationX;
    private final int mRegistrationY;

    /** registrationX, registrationY: where the finger holds the image. */
    public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY) {
        super(context);
        mBitmap = bitmap;
        mRegistrationX = registrationX;
        mRegistrationY = registrationY;
        // Alpha 200 of 255 lets what lies below show through the image.
        mPaint.setAlpha(200);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always the bitmap's size, whatever the parent offers.
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
    }

    /** Adds the image to the drag layer with the finger at x, y (drag layer coordinates). */
    public void show(ViewGroup dragLayer, int x, int y) {
        dragLayer.addView(this, new ViewGroup.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight()));
        move(x, y);
    }

    public void move(int x, int y) {
        // Translation puts the registration point on x, y relative to the laid-out position: a
        // finger at 150, 300 with registration 30, 40 shifts the image by 120, 260.
        setTranslationX(x - mRegistrationX);
        setTranslationY(y - mRegistrationY);
    }

    /**
     * Needs a parent, so it works only after show.
     */
    public void remove() {
        ((ViewGroup) getParent()).removeView(this);
    }
}
