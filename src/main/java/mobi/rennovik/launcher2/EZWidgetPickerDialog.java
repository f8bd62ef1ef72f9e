/*
 * Lists the visible widgets from a supplied list in a dialog and reports the tapped row to a
 * listener. The caller supplies the list with setEZWidgets and, optionally, a listener before
 * showing the dialog; onCreate builds an adapter that copies only the visible entries. A tap hands
 * the dialog and the row position to the listener, which decides what to do next, including
 * dismissing the dialog.
 */
package mobi.rennovik.launcher2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EZWidgetPickerDialog extends Dialog implements AdapterView.OnItemClickListener{
	private static final String TAG = "EZWidgetPicker";
	
	/**
	 * Intent extra key that carries the picked position to whoever opens the widget preview.
	 */
	public static final String PICK_POSITION = "position";
	
	private ListView lv;
	private List<EZWidget> mEZWidgetList;
	private Context mContext;
	private EZWidgetPickerEventListener mEZWidgetPickerEventListener;

	public EZWidgetPickerDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
	}
	
	public EZWidgetPickerDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	public EZWidgetPickerDialog(Context context) {
		this(context, R.style.WidgetPickerDialog);
		mContext = context;
	}
	
	/**
	 * Must be called before the dialog is first shown: onCreate passes this list to the adapter,
	 * whose constructor iterates it.
	 */
	public void setEZWidgets(List<EZWidget> ezWidgets){
		mEZWidgetList = ezWidgets;
	}
	
	public void setEZWidgetPickerEventListener(EZWidgetPickerEventListener ezWidgetPickerEventListener){
		mEZWidgetPickerEventListener = ezWidgetPickerEventListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ezwidgets_picker);
		lv = (ListView) findViewById(R.id.listViewEZWidgets);
		
		CustomArrayAdapter<String> mAdapter = new CustomArrayAdapter(mContext, R.layout.ezwidget_item, mEZWidgetList);
		// Lets the list take focus before its rows, and together with the focusable flags below
		// this keeps the list itself selectable by keys or touch.
		lv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		lv.setAdapter(mAdapter);
		lv.setFocusable(true);
		lv.setFocusableInTouchMode(true);
		
		lv.setOnItemClickListener(this);
	}



	/**
	 * Filters the list once at construction and serves rows from its own copy, so count, item,
	 * position lookup and row views all refer to the visible subset rather than to the list given
	 * to the dialog.
	 */
	class CustomArrayAdapter<T> extends ArrayAdapter {
		// only the visible widgets are listed
		private List<EZWidget> mEZWidgetList = new ArrayList<EZWidget>();

		public CustomArrayAdapter(Context context, int resource,
				List<EZWidget> listItems) {
			// The base adapter is built without items; getCount, getItem and getPosition are
			// overridden to read the filtered copy instead.
			super(context, resource);
			// The field initializer above runs right after the super call, so the copy already
			// exists when this loop adds to it; hidden widgets are skipped, so a list of five with
			// two hidden yields three rows.
			for(EZWidget ezWidget : listItems){
				if(ezWidget.isVisible()){
					mEZWidgetList.add(ezWidget);
				}
			}
			this.context = context;
			this.resource = resource;
		}

		@Override
		public int getCount() {
			return mEZWidgetList.size();
		}

		private int resource;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout WidgetView;

			// A new row wraps the inflated item layout in a fresh LinearLayout; a recycled row is
			// reused as is, and only its icon and title are reset below.
			if (convertView == null) {
				WidgetView = new LinearLayout(context);

				LayoutInflater vi = LayoutInflater.from(context);
				vi.inflate(resource, WidgetView, true);
			} else {
				WidgetView = (LinearLayout) convertView;
			}

			ImageView iv = (ImageView) WidgetView.findViewById(R.id.icon);
			TextView tv = (TextView) WidgetView.findViewById(R.id.title);
			
			EZWidget ezWidget = mEZWidgetList.get(position);
			iv.setImageDrawable(ezWidget.getIcon());
			tv.setText(ezWidget.getTitle());

			return WidgetView;
		}
		
		@Override
		public Object getItem(int position) {
			return mEZWidgetList.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are just positions in the filtered list.
			return position;
		}
		
		@Override
		public int getPosition(Object item) {
			return mEZWidgetList.indexOf(item);
		}

		private Context context;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mEZWidgetPickerEventListener != null){
			// The position is the row index within the visible subset, not within the full list
			// given to setEZWidgets.
			mEZWidgetPickerEventListener.onWidgetPicked(this, position);
		}
	}
	
	
	public interface EZWidgetPickerEventListener{
		public void onWidgetPicked(Dialog dialog, int position);
	}

}
