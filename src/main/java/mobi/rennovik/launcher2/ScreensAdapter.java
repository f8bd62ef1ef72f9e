/*
 * Adapter for a grid of at most nine screen thumbnails, each shown in a DragbleLinearLayout with
 * delete and home buttons. Entries with an "image" bitmap are real screens and become drop
 * targets. Entries without one show an add-screen placeholder sized like the last thumbnail drawn.
 * The home button is highlighted on the entry whose position equals homeScreen, which is read from
 * Preferences and changed through setHomeScreen.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.rennovik.launcher2.settings.Preferences;

public class ScreensAdapter extends SimpleAdapter {
	private Context mContext;
	private List<HashMap<String, Object>> mData;
	/**
	 * Size of the most recently bound thumbnail, used as the minimum size of the add placeholder;
	 * zero until a thumbnail has been bound.
	 */
	private int sWidth, sHeight;
	private int mResource;
	private DragController mDragController;
	private int homeScreen = 0;
	private Workspace mWorkspace;
	

	public ScreensAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, DragController dc) {
		super(context, data, resource, from, to);

		this.mContext = context;
		this.mResource = resource;
		// getView reads an "image" Bitmap and an "order" Integer from each map, so callers must
		// pass HashMaps that hold these keys.
		this.mData = (List<HashMap<String, Object>>) data;
		this.mDragController = dc;

		homeScreen = Preferences.getInstance().getDefaultScreen();
	}

	public void setDragController(DragController dc) {
		this.mDragController = dc;
	}
	
	public void setWorkspace(Workspace workspace) {
		this.mWorkspace = workspace;
	}

	public void setHomeScreen(int index) {
		homeScreen = index;
		// Rebinds the visible items so the home highlight moves.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Caps the grid at nine items even when more data is present.
		return Math.min(9, super.getCount());
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DragbleLinearLayout itemView;
		if (convertView == null) {
			itemView = new DragbleLinearLayout(mContext);
			LayoutInflater vi;
			vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot true makes the inflated layout a child of itemView.
			vi.inflate(mResource, itemView, true);
		} else {
			itemView = (DragbleLinearLayout) convertView;
		}

		ImageView iv = (ImageView) itemView.findViewById(R.id.imageViewScreen);
		ImageButton deleteBtn = (ImageButton) itemView
				.findViewById(R.id.imageButtonDelete);
		ImageButton homeBtn = (ImageButton) itemView
				.findViewById(R.id.imageButtonHome);

		// itemView's click handler tells the two buttons apart by these tags.
		deleteBtn.setTag("delete");
		homeBtn.setTag("home");
		deleteBtn.setOnClickListener(itemView);
		homeBtn.setOnClickListener(itemView);

		Bitmap bm = (Bitmap) mData.get(position).get("image");
		// Every entry needs an "order" value, the placeholder included, because unboxing a missing
		// value throws.
		int order = (Integer) mData.get(position).get("order");
		if (bm != null) {
			// A recycled add slot's centring and minimum size are undone.
			iv.setMinimumHeight(0);
			iv.setMinimumWidth(0);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap(bm);
			// Only real screens become drop targets and receive the workspace.
			if (mDragController != null) {
				mDragController.addDropTarget(itemView);
			}
			if (mWorkspace != null) {
				itemView.setWorkspace(mWorkspace);
			}
			
			sWidth = bm.getWidth();
			sHeight = bm.getHeight();
			deleteBtn.setVisibility(View.VISIBLE);
			homeBtn.setVisibility(View.VISIBLE);
			// homeScreen is compared with the adapter position.
			if (homeScreen == position) {
				homeBtn.setImageResource(R.drawable.screens_btn_home_pressed);
			} else {
				homeBtn.setImageResource(R.drawable.screensitem_btn_home);
			}

			itemView.setPosition(position);
			itemView.setOrder(order);
			itemView.setHapticFeedbackEnabled(true);
		} else {
			// Empty slot: show the "add screen" placeholder
			Bitmap bitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.screen_preview_add);
			iv.setMinimumHeight(sHeight);
			iv.setMinimumWidth(sWidth);
			iv.setScaleType(ImageView.ScaleType.CENTER);
			iv.setImageBitmap(bitmap);

			deleteBtn.setVisibility(View.INVISIBLE);
			homeBtn.setVisibility(View.INVISIBLE);

			// Position -1 marks itemView as the placeholder.
			itemView.setPosition(-1);
		}

		itemView.setVisibility(View.VISIBLE);
		return itemView;
	}
}
