/*
 * A TextView that can overlay a mark bitmap at its top-right corner, drawn after the normal text;
 * setting or clearing the mark triggers a redraw.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarkedTextView extends TextView {
	private Bitmap mMarkBitmap;

	public MarkedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMarkBitmap(Bitmap bmp) {
		mMarkBitmap = bmp;
		invalidate();
	}

	public void clearMarkBitmap() {
		if (null != mMarkBitmap) {
			mMarkBitmap = null;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (null != mMarkBitmap) {
			// Right-aligns the mark, so its left edge is the view width minus the bitmap width,
			// for example 120 - 24 = 96.
			int left = getWidth() - mMarkBitmap.getWidth();
			int top = 0;
			canvas.drawBitmap(mMarkBitmap, left, top, null);
		}
	}

}
