/*
 * GridView that stores the Context from each constructor. Its two child drawing-cache setters only
 * call GridView's own versions.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class AppGridView extends GridView {

	private Context mContext = null;

	public AppGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public AppGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public AppGridView(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Same protected access as the inherited method; both overrides only delegate to the
	 * superclass and add no behavior.
	 */
	protected void setChildrenDrawingCacheEnabled(boolean enabled) {
		super.setChildrenDrawingCacheEnabled(enabled);
	}

	protected void setChildrenDrawnWithCacheEnabled(boolean enabled) {
		super.setChildrenDrawnWithCacheEnabled(enabled);
	}
}
