/*
 * Overlay that shows the current page number and its letter range, fading in on showUp and fading
 * out some time after hideOut. showUp cancels any queued fade-out and starts the fade-in
 * animation. hideOut queues the fade-out on the handler 800 ms later. onAnimationEnd sets the view
 * to GONE once it is no longer meant to be showing. isShowing and isAniamtion let these callbacks
 * work together.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PageDetail extends LinearLayout implements
		HorizontalPagedLayout.PageDetailListener {

	private TextView tvNumber, tvLetter;
	private Animation mInAnimation = null;
	private Animation mOutAnimation = null;

	private int ANIMATION_DURATION = 200;

	private boolean isShowing = false;
	/**
	 * True between onAnimationStart and onAnimationEnd; while it is true, showUp clears the
	 * running animation instead of starting a fade-in.
	 */
	private boolean isAniamtion = false;
	private Object lock = new Object();
	
	private static final String TAG = "PageDetail";

	private static final int PREPARE_FADE_OUT = 101;


	public PageDetail(Context context) {
		super(context);
		initAnimation();
		setVisibility(View.GONE);
	}

	public PageDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAnimation();
		setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tvNumber = (TextView) findViewById(R.id.textViewNumber);
		tvLetter = (TextView) findViewById(R.id.textViewLetter);
	}

	private void initAnimation() {
		mInAnimation = new AlphaAnimation(0.0f, 1.0f);
		mInAnimation.setDuration(ANIMATION_DURATION);
		mOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		mOutAnimation.setDuration(ANIMATION_DURATION);

	}

	@Override
	public void setPageNumber(CharSequence number) {
		if (null != tvNumber) {
			tvNumber.setText(number);
		}
	}

	@Override
	public void setPageLetterRange(LetterRange letterRange) {
		if (null == tvLetter) {
			return;
		}
		// A null range, or a missing start or end letter, blanks the label; otherwise it reads
		// like "A - F".
		if (null == letterRange) {
			tvLetter.setText("");
			return;
		}

		Character s = letterRange.getStartLetter();
		Character e = letterRange.getEndLetter();
		if (null == s || null == e) {
			tvLetter.setText("");
		} else {
			tvLetter.setText(s + " - " + e);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case PREPARE_FADE_OUT:
				startAnimation(mOutAnimation);
				break;
			}
		}
	};

	@Override
	public void showUp(boolean animation) {
		// Removes a queued fade-out so that a quick hide followed by a show does not fade the view
		// out again.
		mHandler.removeMessages(PREPARE_FADE_OUT);
		if (!isShowing) {
			if(isAniamtion){
				clearAnimation();
			}else if (animation) {
				startAnimation(mInAnimation);
			}
		}
		isShowing = true;
		setVisibility(View.VISIBLE);
	}

	@Override
	public void hideOut(boolean animation) {
		isShowing = false;
		if (animation) {
			Message msg = mHandler.obtainMessage(PREPARE_FADE_OUT);
			mHandler.sendMessageDelayed(msg, 800);
		}
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		isAniamtion = true;
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		isAniamtion = false;
		// Hides only if hideOut ran after the last showUp, so the end of a fade-in leaves the view
		// visible.
		if(!isShowing) {
			setVisibility(View.GONE);
		}
	}

}
