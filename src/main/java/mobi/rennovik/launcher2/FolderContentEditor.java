/*
 * Shows a checkable list of every app from the launcher's all-apps view so the user can choose a
 * user folder's contents, with a text filter on app titles. openFolderEditor inflates the view and
 * attaches it, then sets the close listener, the launcher and the folder in that order, since
 * setFolderInfo reads the launcher. Checks live on the ListView by row. They are copied into
 * mCheckedApps by app just before the filter rebuilds the rows, and again on save. Saving deletes
 * the folder's old items from the database and writes the checked apps back in full-list order.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A view for choosing which apps go into a user folder, with a filter on the app names.
 */
public class FolderContentEditor extends LinearLayout implements View.OnClickListener {
    public static final String TAG = "FolderContentEditor";

    /**
     * Holds the editor opened by openFolderEditor. closeFolderEditor clears it, but close() on its
     * own does not, so isFolderEditorOpen keeps reporting true after a save or cancel until
     * closeFolderEditor runs.
     */
    public static FolderContentEditor sFolderContentEditor = null;

    private TextView mTitle;
    private EditText mAppNameFilter;
    private Button mClearFilter;
    private ListView mAppListSelector;
    private Button mSaveEditFolder;
    private Button mCancelEditFolder;
    private UserFolderInfo mFolderInfo;
    private AppsAdapter mAppsAdapter;
    /**
     * The checked apps, kept by app rather than by row, since the filter moves the rows.
     */
    private final Set<IconItemInfo> mCheckedApps = new HashSet<IconItemInfo>();
    private Launcher mLauncher;
    private OnCloseEventListener mOnCloseEventListener;

    public FolderContentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        try {
            mTitle = (TextView) findViewWithTag("edit_folder_title");
            if (mTitle == null) {
                throw new Resources.NotFoundException();
            }
            mAppNameFilter = (EditText) findViewWithTag("app_name_filter");
            if (mAppNameFilter == null) {
                throw new Resources.NotFoundException();
            }
            mClearFilter = (Button) findViewWithTag("clear_filter");
            if (mClearFilter == null) {
                throw new Resources.NotFoundException();
            }
            mAppListSelector = (ListView) findViewWithTag("app_list_selector");
            if (mAppListSelector == null) {
                throw new Resources.NotFoundException();
            }
            mSaveEditFolder = (Button) findViewWithTag("save_edit_folder");
            if (mSaveEditFolder == null) {
                throw new Resources.NotFoundException();
            }
            mCancelEditFolder = (Button) findViewWithTag("cancel_edit_folder");
            if (mCancelEditFolder == null) {
                throw new Resources.NotFoundException();
            }
            mSaveEditFolder.setOnClickListener(this);
            mCancelEditFolder.setOnClickListener(this);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Can't find necessary layout elements for FolderContentEditor");
        }
    }

    /**
     * Must be called after setLauncher, since the title, the app list and the icons all come from
     * mLauncher. Each call builds a new adapter and adds one more text watcher to the filter
     * field.
     */
    public void setFolderInfo(UserFolderInfo folderInfo) {
        mFolderInfo = folderInfo;

        mTitle.setText(mFolderInfo.getTitle(mLauncher.getIconCache()));
        List<IconItemInfo> allAppsList = (List<IconItemInfo>) mLauncher.getAllAppsView().getApps();
        // The list is copied before it goes to the adapter because the adapter's clear() empties
        // the list it was given.
        mAppsAdapter = new AppsAdapter(this.getContext(), new ArrayList<IconItemInfo>(allAppsList));

        mAppListSelector.setAdapter(mAppsAdapter);

        int n = mAppsAdapter.getCount();
        int m = mFolderInfo.contents.size();

        // pre-check the apps that are already in the folder
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                // An app counts as already in the folder when the string form of its intent equals
                // that of a folder item, and the inner loop stops at the first match. Each adapter
                // item is cast to ShortcutInfo here. The row is checked only on the ListView;
                // mCheckedApps picks it up at the next keepCheckedApps call.
                if (((ShortcutInfo) mAppsAdapter.getItem(i)).intent.toString().equals(mFolderInfo.contents.get(j).intent.toString())) {
                    mAppListSelector.setItemChecked(i, true);
                    break;
                }
            }
        }
        mAppNameFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke refilters from the full list. Filter runs performFiltering off
                // the UI thread and publishResults back on it.
                mAppsAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The clear button is wired here rather than in onFinishInflate, so it only responds once
        // a folder is set.
        mClearFilter.setOnClickListener(this);
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by their view tags, the same strings onFinishInflate looked them
        // up with.
        if (v.getTag().equals("cancel_edit_folder")) {
            close();
        } else if (v.getTag().equals("save_edit_folder")) {
            // The checks of the rows shown now join those kept while the filter hid their apps.
            keepCheckedApps();
            ShortcutInfo shortcutInfo;
            int i;
            int count;
            // Every item now in the folder is deleted from the database first, so the folder is
            // rewritten whole rather than changed item by item.
            count = mFolderInfo.contents.size();
            for (i = 0; i < count; i++) {
                mLauncher.getModel().deleteItemFromDatabase(mLauncher, mFolderInfo.contents.get(i));
            }
            mFolderInfo.contents.clear();
            int size = mAppsAdapter.mAllApps.size();
            for (i = 0; i < size; i++) {
                // In the order of the full list, whatever the filter shows.
                if (mCheckedApps.contains(mAppsAdapter.mAllApps.get(i))) {
                    shortcutInfo = (ShortcutInfo) mAppsAdapter.mAllApps.get(i);
                    mFolderInfo.add(shortcutInfo);
                    // Each checked app is stored under the folder's id with the same fixed
                    // remaining arguments.
                    mLauncher.getModel().addItemToDatabase(mLauncher,
                            shortcutInfo, mFolderInfo.id,
                            0,
                            0, 0, false);
                }
            }

            close();
        } else if (v.getTag().equals("clear_filter")) {
            // Clearing the text also fires the watcher's filter pass. The explicit call filters
            // with the empty string, which restores the full list.
            mAppNameFilter.setText("");
            if (mAppsAdapter != null) {
                mAppsAdapter.getFilter().filter("");
            }
        }
    }

    /**
     * Records the check of each row shown now for its app.
     */
    private void keepCheckedApps() {
        // Walks only the rows the filter shows now, so apps hidden by the filter keep whatever
        // state mCheckedApps already had. Example: with Maps checked, typing "ca" hides Maps, so
        // Maps stays in the set while Calendar's row decides Calendar's entry.
        for (int i = 0; i < mAppsAdapter.getCount(); i++) {
            if (mAppListSelector.isItemChecked(i)) {
                mCheckedApps.add(mAppsAdapter.getItem(i));
            } else {
                mCheckedApps.remove(mAppsAdapter.getItem(i));
            }
        }
    }

    /**
     * Removal is skipped when the view has no parent, but the listener is still notified on every
     * call.
     */
    public void close() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }

        if (mOnCloseEventListener != null) {
            mOnCloseEventListener.onClose();
        }
    }

    /**
     * ArrayAdapter whose own list holds the rows shown, and publishResults keeps that list in step
     * with mFilteredApps. mAllApps stays the unfiltered list that filtering and saving read.
     */
    public class AppsAdapter extends ArrayAdapter<IconItemInfo> {
        private List<IconItemInfo> mAllApps;
        private List<IconItemInfo> mFilteredApps;
        private Filter mAppsFilter;
        private LayoutInflater mInflater;

        public AppsAdapter(Context context, List<IconItemInfo> apps) {
            super(context, 0, apps);

            // These are separate copies. The list handed to super is emptied by clear() on each
            // filter pass, so mAllApps must not share it.
            mAllApps = new ArrayList<IconItemInfo>(apps);
            mFilteredApps = new ArrayList<IconItemInfo>(apps);
            mAppsFilter = new AppsFilter();
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public Filter getFilter() {
            if (mAppsFilter == null) {
                mAppsFilter = new AppsFilter();
            }
            return mAppsFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView passes one in. Otherwise it inflates a new
            // row without attaching it to the parent.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.folder_apps_select_list_item, parent, false);
            }

            // Reads from mFilteredApps, so position indexes the filtered rows, which match what
            // publishResults added.
            IconItemInfo info = mFilteredApps.get(position);
            if (info != null) {
                ImageView appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                TextView appName = (TextView) convertView.findViewById(R.id.app_name);
                appName.setText(info.getTitle(mLauncher.getIconCache()));
                Bitmap bImage = info.getIcon(mLauncher.getIconCache());
                // With DENSITY_NONE the icon is drawn without density scaling.
                bImage.setDensity(Bitmap.DENSITY_NONE);
                appIcon.setImageBitmap(bImage);
            }

            return convertView;
        }

        public class AppsFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null or empty constraint takes the else branch and returns the full list.
                if (constraint != null && constraint.toString().length() > 0) {
                    String text = constraint.toString().toLowerCase();

                    ArrayList<IconItemInfo> filteredApps = new ArrayList<IconItemInfo>();

                    for (int i = 0; i < mAllApps.size(); i++) {
                        IconItemInfo item = mAllApps.get(i);
                        // Matching is a case-insensitive substring test on the title: "ma" keeps
                        // both "Maps" and "Gmail".
                        if (item.getTitle(mLauncher.getIconCache()).toString().toLowerCase().contains(text)) {
                            filteredApps.add(item);
                        }
                    }

                    results.values = filteredApps;
                    results.count = filteredApps.size();
                } else {
                    synchronized (mAllApps) {
                        results.values = mAllApps;
                        results.count = mAllApps.size();
                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Runs on the UI thread. For an empty filter this is mAllApps itself, so
                // mFilteredApps must never be changed in place. The checks go with their apps
                // to the rows they are shown in now.
                keepCheckedApps();
                mFilteredApps = (List<IconItemInfo>) results.values;
                notifyDataSetChanged();
                // clear() and add() change the adapter's own list, which getCount and getItem
                // read. The checks are cleared and then reapplied by app at each new row index.
                clear();
                mAppListSelector.clearChoices();
                int count = mFilteredApps.size();
                for (int i = 0; i < count; i++) {
                    IconItemInfo info = mFilteredApps.get(i);
                    add(info);
                    // Example: if Calendar was checked at row 3 and the filter moves it to row 0,
                    // row 0 is checked here.
                    mAppListSelector.setItemChecked(i, mCheckedApps.contains(info));
                }
                notifyDataSetInvalidated();
            }
        }
    }

    public interface OnCloseEventListener {
        public void onClose();
    }

    public void setOnCloseEventListener(OnCloseEventListener onCloseEventListener) {
        mOnCloseEventListener = onCloseEventListener;
    }

    /**
     * Replaces any earlier reference in sFolderContentEditor. The view is inflated with no parent
     * and then added to the given one.
     */
    public static void openFolderEditor(Launcher launcher, ViewGroup parent,
                                        UserFolderInfo info, OnCloseEventListener onCloseEventListener) {
        sFolderContentEditor = (FolderContentEditor) LayoutInflater.from(launcher).inflate(R.layout.folder_content_editor, null);
        if (sFolderContentEditor != null) {
            parent.addView(sFolderContentEditor);
            sFolderContentEditor.setOnCloseEventListener(onCloseEventListener);
            sFolderContentEditor.setLauncher(launcher);
            sFolderContentEditor.setFolderInfo(info);
        }
    }

    /**
     * Closes through close(), so the listener still fires, then clears the static reference. A
     * second call does nothing.
     */
    public static void closeFolderEditor() {
        if (sFolderContentEditor != null) {
            sFolderContentEditor.close();
            sFolderContentEditor = null;
        }
    }

    public static boolean isFolderEditorOpen() {
        return sFolderContentEditor != null;
    }
}
