/*
 * A view for naming a new folder or renaming an existing one. fromXml inflates it, the caller
 * attaches it and then calls init. init shows a suggestion dropdown for a new folder or fills in
 * the current title for an existing one. On OK the name must not be blank or already used by a
 * folder. It is then either added as a new folder or passed with the folder id to
 * completeEditShirtcut.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FolderTitleEditor extends LinearLayout implements View.OnClickListener {
	public static final String TAG = "FolderTitleEditor";
	private LinearLayout mRootLayout;
	private AutoCompleteTextView mFolderTitleTextView;
	private Button mClearButton;
	private Button mOKButton;
	private Button mCancelButton;
	private LinearLayout mErrorLayout;
	private TextView mErrorMsgTextView;

	private FolderInfo mFolderInfo;
	private Launcher mLauncher;

	public FolderTitleEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mRootLayout = (LinearLayout) findViewById(R.id.layout_root);

		mFolderTitleTextView = (AutoCompleteTextView) findViewById(R.id.actv_folder_title);
		mClearButton = (Button) findViewById(R.id.btn_clear);
		mOKButton = (Button) findViewById(R.id.btn_ok);
		mCancelButton = (Button) findViewById(R.id.btn_cancel);
		mErrorLayout = (LinearLayout) findViewById(R.id.layout_error);
		mErrorMsgTextView = (TextView) findViewById(R.id.tv_error_msg);

		// The root layout's listener matches no branch in onClick, so taps on it are consumed
		// without closing the editor.
		mRootLayout.setOnClickListener(this);
		mClearButton.setOnClickListener(this);
		mOKButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		// Taps on this view outside the root layout reach the last branch of onClick and close the
		// editor.
		this.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_clear) {
			mFolderTitleTextView.setText("");
		} else if (v.getId() == R.id.btn_ok) {
			// With no launcher attached, OK skips every check and just closes.
			if (mLauncher != null) {
				String folderName = mFolderTitleTextView.getText().toString();
				if (folderName.trim().length() == 0) {
					// Each error branch returns early, so the editor stays open showing the
					// message.
					mErrorMsgTextView.setText("*Folder name can not be empty.");
					mErrorLayout.setVisibility(VISIBLE);
					return;
				} else {
					if (mFolderInfo != null) {
						// A rename counts only when the name differs ignoring case: with current
						// title "Games", typing "games" sends nothing and just closes.
						if (!folderName.equalsIgnoreCase(mFolderInfo.getTitle(mLauncher.getIconCache()).toString())) {
							if (mLauncher.getModel().isFolderExists(folderName)) {
								mErrorMsgTextView.setText("*Folder name already in use.");
								mErrorLayout.setVisibility(VISIBLE);
								return;
							} else {
								// The folder's id and new name go to the launcher in an Intent,
								// under EXTRA_APPLICATIONINFO and EXTRA_SHORTCUT_NAME.
								Intent intent = new Intent();
								intent.putExtra("EXTRA_APPLICATIONINFO",
										mFolderInfo.id);
								intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
										folderName);
								mLauncher.completeEditShirtcut(intent);
							}
						}
					} else {
						// check whether the folder name is in use
						if (mLauncher.getModel().isFolderExists(folderName)) {
							mErrorMsgTextView.setText("*Folder name already in use.");
							mErrorLayout.setVisibility(VISIBLE);
							return;
						} else {
							mLauncher.addFolderToDrawer(folderName);
						}
					}
				}
			}
			close();
		} else if (v.getId() == R.id.btn_cancel) {
			close();
		} else if (v.getId() == R.id.actv_folder_title) {
			mErrorLayout.setVisibility(GONE);
			if (mFolderTitleTextView.getText().toString().equals("")) {
				mFolderTitleTextView.showDropDown();
			}
		} else if (v == this) {
			close();
		}
	}

	public void init(Launcher launcher) {
		init(launcher, null);
	}

	/**
	 * Must follow inflation. If the title field was not found, only the launcher and folder fields
	 * are set.
	 */
	public void init(Launcher launcher, FolderInfo folderInfo) {
		mLauncher = launcher;

		mFolderInfo = folderInfo;

		if (mFolderTitleTextView != null) {
			if (mFolderInfo == null) {
				// The suggestions are the default categories not yet added, taken from the model.
				ArrayList<CharSequence> data = mLauncher.getModel()
						.getDefaultUnaddedCategories(mLauncher,
								mLauncher.getIconCache());
				ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
						mLauncher,
						android.R.layout.simple_dropdown_item_1line, data);

				mFolderTitleTextView.setAdapter(adapter);
				mFolderTitleTextView.showDropDown();
				mFolderTitleTextView.setOnClickListener(this);
			} else {
				mFolderTitleTextView.setText(mFolderInfo
						.getTitle(mLauncher.getIconCache()));
			}
		}
	}

	public void close() {
		if (mFolderTitleTextView != null) {
			mFolderTitleTextView.dismissDropDown();
		}

		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}

		// Needs mLauncher, so init must have run before close is called.
		mLauncher.hideSoftInput();
	}

	public static FolderTitleEditor fromXml(Context context) {
		// Inflated without a parent; the caller must add it to a view group and call init.
		return (FolderTitleEditor) View.inflate(context, R.layout.folder_title_editor, null);
	}
}
