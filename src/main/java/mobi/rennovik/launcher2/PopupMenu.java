/*
 * A PopupWindow that shows a full-width menu panel of icon-and-label cells supplied by
 * MenuBodyAdapter. The constructor nests the grid under a handle strip inside a background layout,
 * uses at most four columns and passes item clicks to the caller's listener. A key listener on the
 * content counts MENU key events while the popup is showing and dismisses it at the second.
 * showAtLocation resets that count each time the popup is shown.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 
 * Description: PopupMenu是一个gridView,里面放着图标和文字，在launcher中表现为弹出的菜单级
 *
 */
public class PopupMenu extends PopupWindow {

	/**
	 * Supplies one cell per label; texts and resID are parallel arrays indexed by position, so
	 * resID must be at least as long as texts.
	 */
	public static class MenuBodyAdapter extends BaseAdapter {

		private Context mContext;
		private String[] texts; // 显示在菜单底部的字符串数组
		private int fontColor;
		private int fontSize;
		private int[] resID;

		public MenuBodyAdapter(Context context, String[] texts, int[] resID,
				int textSize, int textColor) {
			this.mContext = context;
			this.fontColor = textColor;
			this.texts = texts;
			this.fontSize = textSize;
			this.resID = resID;
		}

		public int getCount() {
			return texts.length;
		}

		public Object getItem(int position) {
			return texts[position];
		}

		public long getItemId(int position) {
			return position;
		}

		private LinearLayout makeMenuBody(int position) {
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			int p = mContext.getResources().getDimensionPixelSize(R.dimen.menu_spacing);
			layout.setPadding(0, p, 0, p);
			layout.setBackgroundResource(R.drawable.menu_btn_bg);

			TextView text = new TextView(mContext);
			// Icon and label take on the cell's pressed or focused state, so drawables and colors
			// that depend on state follow the cell.
			text.setDuplicateParentStateEnabled(true);
			text.setText(texts[position]);
			text.setTextSize(fontSize);
			// fontColor is read as a color state list resource id, not as a color value.
			text.setTextColor(mContext.getResources().getColorStateList(fontColor));
			text.setGravity(Gravity.CENTER);
			int pad = mContext.getResources().getDimensionPixelSize(R.dimen.menu_item_padding);
			text.setPadding(0, pad, 0, pad);
			// These tags let getView find the label and icon again when a cell is recycled.
			text.setTag("text");

			ImageView img = new ImageView(mContext);
			img.setDuplicateParentStateEnabled(true);
			img.setBackgroundResource(resID[position]);
			img.setTag("img");

			layout.addView(img, new LinearLayout.LayoutParams(
					(ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT)));
			layout.addView(text);
			return layout;
		}

		/**
		 * A recycled cell keeps its layout and has only its icon and label reset for the new
		 * position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = makeMenuBody(position);
			}
			ImageView img = (ImageView) convertView.findViewWithTag("img");
			TextView text = (TextView) convertView.findViewWithTag("text");
			img.setBackgroundResource(resID[position]);
			text.setText(texts[position]);
			return convertView;
		}
	}

	private LinearLayout mLayout;
	private GridView gvBody;
	private int keyCount = 0;
	
	public PopupMenu(Context context, AdapterView.OnItemClickListener bodyClick,
			MenuBodyAdapter bodyAdapter, int colorBackground, int animtionId) {

		super(context);

		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.VERTICAL);

		gvBody = new GridView(context);
		gvBody.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		gvBody.setSelector(new ColorDrawable(Color.TRANSPARENT));// 设置selector背景为透明
		int itemNumber = bodyAdapter.getCount();
		// At most four columns: 2 items give 2 columns, 6 items give 4 columns over 2 rows.
		gvBody.setNumColumns(itemNumber > 3 ? 4 : itemNumber);
		gvBody.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		int verticalSpacing = context.getResources().getDimensionPixelSize(R.dimen.menu_spacing);
		int topPadding = context.getResources().getDimensionPixelSize(R.dimen.menu_top_padding);
		int leftPadding = context.getResources().getDimensionPixelSize(R.dimen.menu_left_padding);

		gvBody.setVerticalSpacing(verticalSpacing);
		gvBody.setHorizontalSpacing(verticalSpacing);
		gvBody.setPadding(leftPadding, topPadding, leftPadding, topPadding);
		gvBody.setGravity(Gravity.CENTER);
		gvBody.setAdapter(bodyAdapter);
		gvBody.setOnItemClickListener(bodyClick);

		LinearLayout llHandle = new LinearLayout(context);
		// An empty strip 9 pixels high placed above the grid inside the background.
		llHandle.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 9));

		LinearLayout lContent = new LinearLayout(context);
		lContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		lContent.setOrientation(LinearLayout.VERTICAL);
		lContent.setBackgroundResource(R.drawable.menu_bg);

		mLayout.addView(lContent);
		lContent.addView(llHandle);
		lContent.addView(gvBody);
		setContentView(mLayout);
		setWidth(LinearLayout.LayoutParams.FILL_PARENT);
		setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// An almost transparent but non-null background, which PopupWindow relies on to dismiss on
		// outside touches.
		setBackgroundDrawable(new ColorDrawable(0x01ffffff));
		setAnimationStyle(animtionId);
		setFocusable(true);
		
		// Lets the content take focus so that its key listener receives MENU key events.
		lContent.setFocusableInTouchMode(true);
		// A second MENU press while showing dismisses the popup
		lContent.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU
						&& PopupMenu.this.isShowing()) {
					keyCount++;
					// Resets the count before dismissing, so the next showing starts from zero
					// along with the reset in showAtLocation.
					if(keyCount >=2) {
						keyCount =0;
						PopupMenu.this.dismiss();
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Clears the background of each visible cell other than select, then paints select with
	 * colorSelBody; select indexes visible children, not adapter positions.
	 */
	public void SetBodySelect(int select, int colorSelBody) {

		int visibleCount = gvBody.getChildCount();
		for (int i = 0; i < visibleCount; i++) {
			if (i != select) {
				LinearLayout l = (LinearLayout) gvBody.getChildAt(i);
				l.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		((LinearLayout) gvBody.getChildAt(select)).setBackgroundColor(colorSelBody);
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Each showing starts the MENU count afresh.
		keyCount=0;
		super.showAtLocation(parent, gravity, x, y);
	}

}
