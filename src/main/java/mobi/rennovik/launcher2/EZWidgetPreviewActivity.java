/*
 * Shows the preview pages of one widget picked by position, lets the user choose a page, and binds
 * that page's provider to the widget id passed in the launching intent. onCreate looks up the
 * widget in the model's list, keeps only previews that fit the current screen grid and adds one
 * page per kept preview, with mPreviews holding them in page order. onClick's select branch maps
 * the indicator's current page back to mPreviews, checks the provider is installed, and either
 * binds it and returns the id as the result or sends the user elsewhere. Indicator taps scroll the
 * paged layout to that page.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.launcher2.EZWidget.Preview;
import mobi.intuitit.android.widget.MyAppWidgetService;

public class EZWidgetPreviewActivity extends Activity implements View.OnClickListener, PageIndicator.Callback{
	public static final String TAG = "EZWidgetPreviewActivity";

	private LauncherModel mModel;
	private EZWidget mEZWidget;
	private int mPickPosition;
	private int mAppWidgetId;
	
	private HorizontalPagedLayout mPagedLayout;
	private PageIndicator mPageIndicator;
	
	private TextView mSelectText;
	private LinearLayout mSelectButton;
	private LinearLayout mDetailsButton;
	
	private List<EZWidget.Preview> mPreviews;
	
	private TextView mTitleTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ezwidgets_preview);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		LauncherApplication app = (LauncherApplication)getApplication();
        mModel = app.getModel();
        List<EZWidget> ezWidgets = mModel.getEZWidgets();
        
		Intent pickIntent = getIntent();
        // Both extras fall back to -1 when absent.
        mAppWidgetId = pickIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        mPickPosition = pickIntent.getIntExtra(EZWidgetPickerDialog.PICK_POSITION, -1);
        
        // The picked position is used directly as an index into the model's full widget list.
        mEZWidget = ezWidgets.get(mPickPosition);
        mTitleTextView = (TextView)findViewById(R.id.ezwidget_preview_title);
        mTitleTextView.setText(mEZWidget.getTitle());
        
        mSelectButton = (LinearLayout)findViewById(R.id.ezwidget_select_button);
        mSelectButton.setOnClickListener(this);
        mSelectText = (TextView)findViewById(R.id.ezwidget_select_text);
        
        
        mDetailsButton = (LinearLayout)findViewById(R.id.ezwidget_details_button);
        mDetailsButton.setOnClickListener(this);
        
        mPageIndicator = (PageIndicator)findViewById(R.id.ezwidget_preview_page_indicator);
        mPagedLayout = (HorizontalPagedLayout)findViewById(R.id.ezwidget_preview_paged_layout);
        List<Preview> previews = mEZWidget.getPreviews();
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int size = previews.size();
        mPreviews = new ArrayList<Preview>();
        
        // only previews that fit the current screen grid are shown
        for(int i = 0; i < size; i ++){
        	final Preview preview = previews.get(i);
        	// Example with a grid of 4 short-axis by 5 long-axis cells: a 2x1 preview whose max
        	// screen cells are -1 is shown, while one whose maxScreenCellX is 3 is skipped because
        	// 3 is below 4; -1 means no upper limit.
        	if(preview.getCellX() <= LauncherApplication.mScreenShortAxisCells
        			&& preview.getCellY() <= LauncherApplication.mScreenLongAxisCells
        			&& (preview.getMaxScreenCellX() == -1 || preview.getMaxScreenCellX() >= LauncherApplication.mScreenShortAxisCells)
        			&& (preview.getMaxScreenCellY() == -1 || preview.getMaxScreenCellY() >= LauncherApplication.mScreenLongAxisCells)){
	        	LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.ezwidget_preview, null);
	        	ImageView previewImage = (ImageView)layout.findViewById(R.id.ezwidget_preview_image);
	        	previewImage.setImageDrawable(preview.getPreviewImage());
	        	
	        	TextView previewTitle = (TextView)layout.findViewById(R.id.ezwidget_preview_title);
	        	previewTitle.setText(preview.getPreviewTitle() + " " + preview.formatSpanXY());
	        	
	        	// Page taps are handled by the paged layout itself.
	        	layout.setOnClickListener(mPagedLayout);
	        	
	        	mPagedLayout.addView(layout);
	        	
	        	// Added in the same order as the pages, so a page index from the indicator is also
	        	// an index into mPreviews.
	        	mPreviews.add(preview);
        	}
        }
        
        // With nothing shown the select button is disabled and greyed, so no page index is looked
        // up in an empty list.
        if(mPreviews.size() == 0){
        	mSelectButton.setEnabled(false);
        	mSelectText.setTextColor(Color.GRAY);
        }
        
        mPageIndicator.init(mPreviews.size(), 0, this);
        mPagedLayout.setPageIndicator(mPageIndicator);
	}

	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ezwidget_select_button){
			// The current indicator page selects the preview, relying on pages and mPreviews
			// sharing their order.
			Preview preview = mPreviews.get(mPageIndicator.getCurrentPage());
			MyAppWidgetService sService = MyAppWidgetService.getInstance(v.getContext());
			PackageManager mPackageManager = v.getContext().getPackageManager();
	        
			boolean providerInstalled;
	        try {
				// Looks up the provider as a broadcast receiver; a name-not-found exception means
				// its package is not installed.
				mPackageManager.getReceiverInfo(preview.getComponent(), 0);
				providerInstalled = true;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				providerInstalled = false;
			}
			if(providerInstalled == true){
            	try{
            		// On success the widget id is returned to the caller with RESULT_OK and the
            		// activity finishes.
            		sService.bindAppWidgetId(mAppWidgetId, preview.getComponent());
					Intent data = new Intent();
	                data.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	                setResult(RESULT_OK, data);
            	}catch(IllegalArgumentException e){
				
					setResult(RESULT_CANCELED);
					Intent intent = new Intent(this, WidgetUpdateDialog.class);
					// Binding threw; the result is cancelled and the update dialog is told which
					// package to point at: this app's own package when the exception message
					// contains "greater", otherwise the provider's package.
					if (e.getMessage().contains("greater")) {
						intent.putExtra("package_name", getPackageName());
					} else {
						intent.putExtra("package_name", preview.getComponent().getPackageName());
					}
					startActivity(intent);
				}
	            // Reached after both a successful and a failed bind; when the provider is missing
	            // the activity stays open after sending the user to the market.
	            finish();	
			}else{				
		       // widget provider is not installed
		       Utilities.gotoMarket(this, preview.getComponent().getPackageName());
			}	
		}else if(v.getId() == R.id.ezwidget_details_button){
			// The details dialog always uses the first preview of the full list, not the filtered
			// pages, to name the package whose version is shown.
			Preview preview = mEZWidget.getPreviews().get(0);
			
			EZWidgetDetailsDialog detailsDialog = new EZWidgetDetailsDialog(this);
			detailsDialog.setEZWidgetInfo(preview.getComponent().getPackageName(), mEZWidget.getTitle());
			detailsDialog.show();
		}
	}


	@Override
	public void OnIndicatorClick(int page) {
		// Scrolls the pager to the tapped indicator page, keeping page and indicator in step.
		mPagedLayout.snapToScreen(page);
	}


	@Override
	public void scroll(int scrollx, int duration) {
		
	}

}
