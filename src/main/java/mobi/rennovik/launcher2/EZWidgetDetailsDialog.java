/*
 * Shows a details dialog for one widget, with its title and the version name of its package, a
 * close control and a feedback control. Callers pass the package and title through setEZWidgetInfo
 * before the dialog is first shown, because onCreate reads both fields to fill the views. The
 * version comes from the package manager when the dialog is built.
 */
package mobi.rennovik.launcher2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EZWidgetDetailsDialog extends Dialog implements View.OnClickListener {

	private TextView mTitleTextView;
	private TextView mVersionTextView;
	
	private ImageView mCloseImageView;
	private LinearLayout mFeedbackLayout;
	
	private String mPackageName;
	private String mTitle;
	
	public EZWidgetDetailsDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public EZWidgetDetailsDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	public EZWidgetDetailsDialog(Context context) {
		this(context, R.style.WidgetDetailsDialog);
	}
	
	/**
	 * Only stores the values; the views pick them up in onCreate, so calling this after the dialog
	 * has been created does not update what is shown.
	 */
	public void setEZWidgetInfo(String packageName, String title){
		mPackageName = packageName;
		mTitle = title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ezwidget_details);

		mTitleTextView = (TextView) findViewById(R.id.ezwidget_title);
		mVersionTextView = (TextView) findViewById(R.id.ezwidget_version);
		mCloseImageView = (ImageView) findViewById(R.id.ezwidget_details_close);
		mFeedbackLayout = (LinearLayout) findViewById(R.id.ezwidget_details_feedback);
		
		mTitleTextView.setText(mTitle);
		mVersionTextView.setText(getVersion(mPackageName));

		mCloseImageView.setOnClickListener(this);
		mFeedbackLayout.setOnClickListener(this);
	}
	
	/**
	 * Returns the installed package's versionName, or "N/A" when the package manager reports no
	 * such package.
	 */
	private String getVersion(String packageName){
		String version = "N/A";
		PackageManager packageManager = getContext().getPackageManager();
		
		try {
			PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return version;
	}



	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ezwidget_details_close){
			dismiss();
		}
		else if(v.getId() == R.id.ezwidget_details_feedback){
			// The feedback subject is the title followed by the widget string, a space and the
			// feedback string, so a title "Clock" gives "Clock" + widget text + " " + feedback
			// text.
			Utilities.sendFeedback(getContext(), mTitle + getContext().getString(R.string.widget) + " " + getContext().getString(R.string.settings_feedback));
		}
	}

}
