/*
 * Lists apps whose title matches a keyword, queried from the launcher's app content provider into
 * a cursor-backed list. The search field is given this activity, and updateSuggestion replaces the
 * cursor whenever the keyword changes. A footer row offers a Market search for the same keyword.
 * Choosing a result broadcasts ACTION_LOCATE_APP with the app's component name and finishes. The
 * activity owns the current cursor and closes it when replacing it and on destroy.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class SearchActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Broadcast action sent when an app result is chosen.
	 */
	protected static final String ACTION_LOCATE_APP = "mobi.rennovik.launcher2.ACTION_LOCATE_APP";
	private static final String TAG = "SearchActivity";
	private ListView lv;
	private LinearLayout foot;
	private TextView footTitle;
	private Button clearBtn;
	
	private SearchEditText mEditText;
	private Cursor mCursor;
	private SimpleCursorAdapter mAdapter;
	private Uri searchUri = Uri.parse("content://mobi.rennovik.launcher2.appdb/search/test");
	/**
	 * Last keyword queried; a call with the same text skips the query.
	 */
	private String lastKeyword = "";
	@Override   
	protected void onCreate(Bundle savedInstanceState) {   
	    super.onCreate(savedInstanceState);   
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.searchbox);   
	    mEditText = (SearchEditText) findViewById(R.id.editTextSearchBox);   
	    lv = (ListView) findViewById(R.id.listViewSearchResult);
	    clearBtn = (Button) findViewById(R.id.buttonSearchClear);
	    mEditText.setActivity(this);
	    clearBtn.setOnClickListener(this);
	    
	    String[] from = { "suggest_text_1" };
	    int[] to = { R.id.textViewTitle };
	    // mCursor is still null here, so the adapter starts empty and reads its column indexes
	    // once changeCursor supplies a cursor.
	    mAdapter = new SearchAdapter(this, R.layout.searchresult_item, mCursor, from, to);
	    // The footer reuses the result row layout and stays hidden until a non-empty keyword
	    // arrives.
	    foot = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.searchresult_item, null);
	    footTitle = (TextView) foot.findViewById(R.id.textViewTitle);
	    foot.setVisibility(View.GONE);
	    lv.addFooterView(foot);
	    lv.setFooterDividersEnabled(false);
	    lv.setAdapter(mAdapter);
	    lv.setOnItemClickListener(this);
	    
	    Utilities.setListFootDrawable(lv, null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mCursor != null)
			mCursor.close();
	}
	
	public void updateSuggestion(String keyword)
	{
		if(!keyword.equals(lastKeyword))
		{
			if(mCursor != null)
				mCursor.close();
			// An empty keyword hides the footer but still runs the query.
			if(keyword.length() > 0){
				foot.setVisibility(View.VISIBLE);
				lv.setFooterDividersEnabled(true);
				footTitle.setText("Search \"" + keyword + "\" in Market");
			}
			else
				foot.setVisibility(View.GONE);
			// query returns null when there is no resolver or the provider rejects the call;
			// changeCursor then leaves the list empty.
			mCursor = query(this, searchUri, null, "title LIKE ?", new String[]{keyword}, "suggest_text_1");
			mAdapter.changeCursor(mCursor);
			mAdapter.notifyDataSetChanged();
			lastKeyword = keyword;
		}
	}
	
	private static Cursor query(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        try {
            final ContentResolver resolver = context.getContentResolver();
            result = resolver == null ? null : resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {

        }

        return result;
    }
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// The footer is the last row: with three results the count is 4, and position 3 opens the
		// Market search.
		if(position == lv.getCount() - 1){
			Utilities.searchMarket(this, lastKeyword);
		} else {
			mCursor.moveToPosition(position);
			// The suggestion's intent extra data holds the component name sent to receivers.
			String component_name = mCursor.getString(mCursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
			Intent intent = new Intent();
			intent.setAction(ACTION_LOCATE_APP);
			intent.putExtra("intent_extra_data_key", component_name);
			sendBroadcast(intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.buttonSearchClear:
			mEditText.setText("");
			break;
		default:
			break;
		}		
	};
	
	class SearchAdapter extends SimpleCursorAdapter {
	    
	    /**
	     * Column indexes, refreshed whenever a non-null cursor is set.
	     */
	    int mTextIndex, mIconIndex;
	    public SearchAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
	        super(context, layout, c, from, to);
	        if(c != null){
		        mTextIndex = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
		        mIconIndex = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
	        }
	    }
	    
	    @Override
	    public void bindView(View view, Context context, Cursor cursor) {
	    	if(cursor != null)
	    	{
		        TextView title = (TextView) view.findViewById(R.id.textViewTitle);
		        ImageView iv = (ImageView) view.findViewById(R.id.imageViewIcon);
		        String name = cursor.getString(mTextIndex);
		        Bitmap bm = getIconFromCursor(cursor, mIconIndex);
		        title.setText(name);
		        iv.setImageBitmap(bm);
	    	}

	    }
	    
	    @Override
	    public void changeCursor(Cursor c) {
	    	super.changeCursor(c);
	    	if(c != null){
		        mTextIndex = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
		        mIconIndex = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
	    	}
	    }
	    
	    Bitmap getIconFromCursor(Cursor c, int iconIndex) 
	    {
	        Bitmap b = null;
	        // A missing icon column (-1) yields no icon; a decode failure is logged and null is
	        // returned.
	        if(c != null && iconIndex >= 0)
	        {
		        byte[] data = c.getBlob(iconIndex);
		        try {
		        	b = BitmapFactory.decodeByteArray(data, 0, data.length);
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
	        }
	        return b;
	    }
	}
}
