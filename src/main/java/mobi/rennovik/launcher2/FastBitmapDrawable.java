/*
 * Wraps a bitmap, possibly null, as a Drawable. Its intrinsic size is the bitmap's, or zero
 * without a bitmap, and alpha and color filter go to the one Paint used to draw it.
 */
package mobi.rennovik.launcher2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap at its own size at the top left of its bounds, without scaling.
 */
public class FastBitmapDrawable extends Drawable {
    private final Bitmap mBitmap;
    /**
     * Bitmap filtering smooths the image when the canvas itself is scaled.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public FastBitmapDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null bitmap draws nothing.
        if (mBitmap != null) {
            Rect bounds = getBounds();
            // Bounds larger than the bitmap leave the rest empty; smaller ones do not crop it.
            canvas.drawBitmap(mBitmap, bounds.left, bounds.top, mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : 0;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reported translucent, whatever the bitmap holds.
        return PixelFormat.TRANSLUCENT;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
