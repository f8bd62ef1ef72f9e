/*
 * Shows three seven-column grids one at a time and flips between them on vertical swipes. Each
 * grid gets an EZWidgetRemoteViewListAdapter built from a Bundle. Setting an adapter clears
 * allowScroll, and the adapter calls dataLoaded when its query finishes, which allows swipes
 * again. onTouch compares the release Y with the Y recorded on press and shows the next or
 * previous grid with fades. Once setComponentName has given a provider, it also broadcasts an
 * explicit next or previous intent carrying the widget id.
 */
package mobi.rennovik.widgets;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.GridView;
import android.widget.ViewFlipper;

import mobi.rennovik.launcher2.MyLog;
import mobi.intuitit.android.widget.MyBoundRemoteViews;

public class EZViewFlipper extends ViewFlipper implements View.OnTouchListener,
		EZWidgetRemoteViewListAdapter.scrollListener {

	/**
	 * Minimum vertical travel, in the pixel units MotionEvent.getY reports, before a release
	 * counts as a swipe; a travel of exactly 7 does nothing.
	 */
	private static int GAP = 7;
	private GridView firstGrid;
	private GridView secondGrid;
	private GridView thirdGrid;
	private static final String TAG = "EZViewFlipper";
	public static final String EZ_VIEWFLIPPER_ONFLING_PREV_EVENT = "mobi.rennovik.widgets.ezviewflipper.ONFLINGPREV";
	public static final String EZ_VIEWFLIPPER_ONFLING_NEXT_EVENT = "mobi.rennovik.widgets.ezviewflipper.ONFLINGNEXT";
	/**
	 * Provider that swipe broadcasts go to, and also the provider handed to each adapter when it
	 * is created. It is null until setComponentName parses a valid name, and while it is null no
	 * broadcast is sent.
	 */
	private ComponentName cn = null;
	/**
	 * Sent under both extras of a swipe broadcast; stays -1 if setWidgetId is never called.
	 */
	private int widgetId = -1;
	/**
	 * Cleared while an adapter's query is pending, so a swipe cannot flip to a grid whose data has
	 * not arrived.
	 */
	private boolean allowScroll = true;
	private Context mContext;

	/**
	 * Only the context is stored here: no grids are created and loadAnimation is not called, so
	 * the animation fields stay null and the children are whatever inflation adds.
	 */
	public EZViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	private static int ANIMATION_DURATION = 350;

	private AnimationSet mTopInAnimation;
	private AnimationSet mTopOutAnimation;
	private AnimationSet mBottomInAnimation;
	private AnimationSet mBottomOutAnimation;

	/**
	 * Animation set without a shared interpolator that reports a transform change but no bounds
	 * change, so the animated view's bounds are not treated as changing.
	 */
	private static class FastAnimationSet extends AnimationSet {
		FastAnimationSet() {
			super(false);
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return true;
		}

		@Override
		public boolean willChangeBounds() {
			return false;
		}
	}

	/**
	 * Builds four 350 ms accelerating fades: both in sets go from transparent to opaque and both
	 * out sets the reverse; top and bottom differ only in which swipe direction uses them.
	 */
	private void loadAnimation() {
		mTopInAnimation = new FastAnimationSet();
		mTopInAnimation.setInterpolator(new AccelerateInterpolator());
		mTopInAnimation.addAnimation(new AlphaAnimation(0f, 1f));
		mTopInAnimation.setDuration(ANIMATION_DURATION);
		mBottomOutAnimation = new FastAnimationSet();
		mBottomOutAnimation.setInterpolator(new AccelerateInterpolator());
		mBottomOutAnimation.addAnimation(new AlphaAnimation(1f, 0f));
		mBottomOutAnimation.setDuration(ANIMATION_DURATION);

		mBottomInAnimation = new FastAnimationSet();
		mBottomInAnimation.setInterpolator(new AccelerateInterpolator());
		mBottomInAnimation.addAnimation(new AlphaAnimation(0f, 1f));
		mBottomInAnimation.setDuration(ANIMATION_DURATION);
		mTopOutAnimation = new FastAnimationSet();
		mTopOutAnimation.setInterpolator(new AccelerateInterpolator());
		mTopOutAnimation.addAnimation(new AlphaAnimation(1f, 0f));
		mTopOutAnimation.setDuration(ANIMATION_DURATION);
	}

	/**
	 * Adds the grids in the order first, second, third, so child indices 0, 1 and 2 in
	 * setGridViewAdapter refer to them, and routes every grid's touches to onTouch.
	 */
	public EZViewFlipper(Context context) {
		super(context);
		mContext = context;
		setTag("ezviewflipper");
		firstGrid = new GridView(context);
		secondGrid = new GridView(context);
		thirdGrid = new GridView(context);
		firstGrid.setTag("firstgrid");
		secondGrid.setTag("secondgrid");
		thirdGrid.setTag("thirdgrid");

		firstGrid.setNumColumns(7);
		secondGrid.setNumColumns(7);
		thirdGrid.setNumColumns(7);
		firstGrid.setVerticalScrollBarEnabled(false);
		secondGrid.setVerticalScrollBarEnabled(false);

		thirdGrid.setVerticalScrollBarEnabled(false);
		firstGrid.setOnTouchListener(this);
		secondGrid.setOnTouchListener(this);
		thirdGrid.setOnTouchListener(this);
		addView(firstGrid);

		addView(secondGrid);

		addView(thirdGrid);
		loadAnimation();
	}

	/**
	 * The class loader is set so the MyBoundRemoteViews parcelable in data can be read by the
	 * adapter. The adapter takes cn as it is now, so setComponentName must run first for the
	 * adapter to get it.
	 */
	public void setGridViewAdapter(int childId, Bundle data) {
		Log.d(TAG, "setGridViewAdapter");
		// Swipes stay blocked until the new adapter calls dataLoaded; if its query returns no
		// cursor they stay blocked.
		allowScroll = false;
		GridView g = (GridView) this.getChildAt(childId);
		data.setClassLoader(MyBoundRemoteViews.class.getClassLoader());

		EZWidgetRemoteViewListAdapter adapter = new EZWidgetRemoteViewListAdapter(
				mContext, data, cn, this);
		g.setAdapter(adapter);

	}

	public void setFirstGridAdapter(Bundle data) {
		setGridViewAdapter(0, data);
	}

	public void setSecondGridAdapter(Bundle data) {
		setGridViewAdapter(1, data);
	}

	public void setThirdGridAdapter(Bundle data) {
		setGridViewAdapter(2, data);
	}

	public void setComponentName(String componentName) {
		// unflattenFromString returns null for a string without a package/class separator, which
		// turns off the swipe broadcasts.
		cn = ComponentName.unflattenFromString(componentName);
	}

	public void setWidgetId(int id) {
		widgetId = id;
	}

	private float lastY = 0;

	/**
	 * Returning true consumes every event, so the grids' own touch handling never runs and only
	 * the swipe logic below reacts.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			MyLog.d(TAG, "nowY:" + event.getY());
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		// A cancelled gesture is treated like a release, so it can still flip.
		case MotionEvent.ACTION_CANCEL:
			MyLog.d(TAG, "lastY:" + lastY + "nowY:" + event.getY());
			if (allowScroll) {
				Intent i = null;
				// A negative move means the finger went up. For example, a press at 100 and a
				// release at 90 give -10, below -7, so the next grid is shown; a release at 105
				// gives 5, inside the gap, so nothing happens.
				float move = event.getY() - lastY;
				if (move < -GAP) {
					setInAnimation(mBottomInAnimation);
					setOutAnimation(mTopOutAnimation);
					this.showNext();
					if (cn != null) {
						MyLog.d(TAG, "prev");
						i = new Intent(EZ_VIEWFLIPPER_ONFLING_NEXT_EVENT);
						i.putExtra("id", widgetId);
						i.putExtra("appWidgetId", widgetId);
						i.setComponent(cn);
						mContext.sendBroadcast(i);
					}
				} else if (move > GAP) {
					setInAnimation(mTopInAnimation);
					setOutAnimation(mBottomOutAnimation);

					this.showPrevious();
					if (cn != null) {
						MyLog.d(TAG, "next");
						i = new Intent(EZ_VIEWFLIPPER_ONFLING_PREV_EVENT);
						i.putExtra("id", widgetId);
						i.putExtra("appWidgetId", widgetId);
						i.setComponent(cn);
						mContext.sendBroadcast(i);
					}
				}

			}
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Records the press Y as soon as the flipper sees the gesture; interception itself is left
		// to the superclass.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void dataLoaded() {
		allowScroll = true;

	}

}
