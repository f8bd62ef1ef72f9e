/*
 * Shows an open folder's shortcuts in a list and turns taps and long presses into launcher
 * actions: launching a shortcut, opening the content editor, opening the title editor, renaming,
 * closing, or dragging a shortcut out. The launcher must supply itself, the drag controller, the
 * adapter and the folder info through the setters and bind before the folder is used, because the
 * handlers call into them without checks. Whether all-apps was visible when the folder opened is
 * stored so onClose can return focus to the right place.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class Folder extends LinearLayout implements DragSource, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, View.OnClickListener, View.OnLongClickListener {
    @SuppressWarnings({"UnusedDeclaration"})
    private static final String TAG = "Folder";

    protected Launcher mLauncher;
    protected DragController mDragController;
    protected FolderInfo mInfo;

    protected AbsListView mContent;
    protected Button mTitleButton;
    protected Button mCloseButton;
    protected ImageButton mCloseButtonX;
    
    /**
     * Set before opening and read in onClose to decide whether focus goes back to all-apps or to
     * the workspace.
     */
    protected boolean mIsAllAppsVisibleBeforeOpen;
    
    public void storeAllAppsVisibleStateBeforeOpen(boolean isAllAppsVisible){
    	mIsAllAppsVisibleBeforeOpen = isAllAppsVisible;
    }
    
    public boolean isAllAppsVisibleBeforeOpen(){
    	return mIsAllAppsVisibleBeforeOpen;
    }


	public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Making the panel itself clickable with this as listener means taps on its empty area
        // reach onClick and close the folder.
        setAlwaysDrawnWithCacheEnabled(false);
        setClickable(true);
        setOnClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Views found here must exist in the inflated layout; the title button and both close
        // buttons are optional and are null-checked.
        mContent = (AbsListView) findViewById(R.id.folder_content);
        mContent.setOnItemClickListener(this);
        mContent.setOnItemLongClickListener(this);
        
        //clicking the title area opens the folder title editor
        LinearLayout folderTitleLinearLayout = (LinearLayout)findViewById(R.id.linearLayout_edit_part);
        if (folderTitleLinearLayout != null)
        {        	
        	folderTitleLinearLayout.setClickable(true);
        	folderTitleLinearLayout.setOnClickListener(this);
        }
        
        mCloseButtonX = (ImageButton) findViewById(R.id.folder_close_x);
        if (mCloseButtonX != null) {
        	mCloseButtonX.setOnClickListener(this);
        }

        mTitleButton = (Button) findViewById(R.id.folder_title);
        if (mTitleButton != null) {
            mTitleButton.setClickable(false);
        }

        mCloseButton =  (Button) findViewById(R.id.folder_close);
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(this);
            mCloseButton.setOnLongClickListener(this);
        }

    }

    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

        ShortcutInfo app = (ShortcutInfo) parent.getItemAtPosition(position);
        // A null item at the tapped position opens the folder content editor over the drag layer
        // instead of launching anything; when that editor closes, the list's adapter is told its
        // data changed.
        if (app == null)
        {
        	ViewGroup dragLayer = mLauncher.mDragLayer;
        	if (dragLayer != null)
        	{
				FolderContentEditor.openFolderEditor(mLauncher,
						dragLayer,
						(UserFolderInfo)getInfo(),
						new FolderContentEditor.OnCloseEventListener()
						{

							@Override
							public void onClose() {
								ListAdapter lastAdapter = mContent.getAdapter();
								if (lastAdapter != null)
								{
									((ShortcutsAdapter)lastAdapter).notifyDataSetChanged();
								}
							}
							
						});
        	}
        }else
        {
        	// The source bounds are the tapped row's screen rectangle: a row at (100, 200) that is
        	// 80 by 90 gives Rect(100, 200, 180, 290).
        	int[] pos = new int[2];
        	v.getLocationOnScreen(pos);
        	android.content.Intent intent = new android.content.Intent(app.intent);
        	intent.setSourceBounds(new Rect(pos[0], pos[1],
                	pos[0] + v.getWidth(), pos[1] + v.getHeight()));
        	
        	mLauncher.startActivitySafely(intent, app, TAG);
        }
    }

	@Override
	public void onClick(View v) {
		// Close ids are checked before the self test, and any other view, such as the title
		// button, falls through to the title editor.
		if (v.getId() == R.id.folder_close || v.getId() ==R.id.folder_close_x) {
			mLauncher.closeFolder(this);
		}
		else if (v.getId() == R.id.linearLayout_edit_part)
		{
			mLauncher.openFolderTitleEditor(getInfo());
		}

		else if (v.equals(this)) {
			mLauncher.closeFolder(this);
		} else {
			mLauncher.openFolderTitleEditor(getInfo());

		}
	}

    /**
     * Registered only on the close button: a long press closes the folder, then opens the rename
     * dialog for its info.
     */
    public boolean onLongClick(View v) {
        mLauncher.closeFolder(this);
        mLauncher.showRenameDialog(mInfo);
        return true;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Outside touch mode the press is not consumed, so no drag starts from key input.
        if (!view.isInTouchMode()) {
            return false;
        }

        ShortcutInfo app = (ShortcutInfo) parent.getItemAtPosition(position);
        if (app != null)
        {
        	// The folder closes before the drag starts, and the delete zone is readied first; the
        	// item is copied, not moved, and remembered in mDragItem.
        	mLauncher.closeFolder(this);
        	mLauncher.getDeleteZone().onDragStart();
        	mDragController.startDrag(view, this, app, DragController.DRAG_ACTION_COPY);
        	
        	mDragItem = app;
        }
        // Consumed even when the row has no item, so a long press on it does nothing further.
        return true;
    }
    
    protected ShortcutInfo mDragItem;

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    /**
     * Nothing needs to happen after a drop that started here.
     */
    public void onDropCompleted(View target, boolean success) {
    }

    void setContentAdapter(BaseAdapter adapter) {
        mContent.setAdapter(adapter);
    }
    
    /**
     * Assumes an adapter has been set with setContentAdapter.
     */
    void notifyDataSetChanged() {
        ((BaseAdapter) mContent.getAdapter()).notifyDataSetChanged();
    }
    
    void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    FolderInfo getInfo() {
        return mInfo;
    }
    
    void onOpen() {
    	// Forces a new layout pass on the list as the folder opens.
    	mContent.requestLayout();
    }
    
    /**
     * Closes any open content editor, then gives focus to the current workspace screen, or to
     * all-apps when it was visible before the folder opened.
     */
    void onClose() {
    	FolderContentEditor.closeFolderEditor();
    	if (!isAllAppsVisibleBeforeOpen())
    	{
    		Workspace workspace = mLauncher.getWorkspace();
    		workspace.getChildAt(workspace.getCurrentScreen()).requestFocus();
    	}else
    	{
    		ViewGroup allApps = (ViewGroup)mLauncher.getAllAppsView();
    		allApps.requestFocus();
    	}
    }
    
    /**
     * Must run before updateTitle, onLongClick or the title editor, since those read mInfo; the
     * title text is resolved through the launcher's icon cache.
     */
    void bind(FolderInfo info) {
        mInfo = info;

        if (mTitleButton != null){
        	mTitleButton.setText(info.getTitle(mLauncher.getIconCache()));
        }

    }
    
    void updateTitle(){
        if (mTitleButton != null) 
        	mTitleButton.setText(mInfo.getTitle(mLauncher.getIconCache()));
    }
    
}
