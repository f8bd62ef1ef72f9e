/*
 * Shows a grid of thumbnails, one per workspace CellLayout, and lets the user pick, add, delete,
 * reorder or set the home screen. zoom shows or hides the grid, and updateBirdViews draws each
 * screen into a scaled bitmap in screenList, which backs the adapter. Thumbnail children call back
 * into onClickFromChild, onLongClickFromChild, onDropFromChild and overChild. A reorder drag
 * records mSource when it starts, reorders screenList through moveChild, records mTarget in
 * onDrop, and moves the real CellLayout in onDropCompleted. setLauncher, setWorkSpace and a drag
 * controller must be set before zoom.
 */
package mobi.rennovik.launcher2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScreensBirdView extends GridView implements AllScreensView, DragSource, DropTarget, View.OnKeyListener{
    
    /**
     * Deletion is refused once the workspace has this many screens or fewer.
     */
    private static final int MIN_SCREENS = 1;
    private static final String TAG = "Launcher.Screens";
    private Launcher mLauncher;
    private DragController mDragController;
    private float mZoom;
    private Workspace mWorkspace;
    private Toast mToast;
	/**
	 * Message code for a drag item hovering over a thumbnail; see overChild.
	 */
	private static final int HOLD_ON_SCREEN_ITEM = 903;
	
    /**
     * One map per thumbnail, with an "image" bitmap and an "order" index; in manage mode a
     * trailing entry with order -1 and no image is the add tile.
     */
    private ArrayList<HashMap<String, Object>> screenList = new ArrayList<HashMap<String, Object>>();
	
    /**
     * Enlarges the selected thumbnail by 10% around its centre; fill-after keeps it enlarged until
     * its animation is cleared.
     */
    private ScaleAnimation mScaleAnimation = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, 
			ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
	private ScreensAdapter mAdapter;
	
    /**
     * Action codes that thumbnail children pass to onClickFromChild.
     */
    protected static final int CHOOSE_SCREEN = 1;
    protected static final int ADD_SCREEN = 2;
    protected static final int DELETE_SCREEN = 3;
    protected static final int SET_HOME = 4;
    
    /**
     * Thumbnail indexes of a reorder drag, read by onDropCompleted; both are -1 until a drag sets
     * them.
     */
    private int mSource = -1;
    private int mTarget = -1;
    
    public ScreensBirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts hidden; zoom makes it visible.
        setVisibility(View.GONE);
        setSoundEffectsEnabled(false);
        
        String[] from = { "image" };
        int[] to = { R.id.imageViewScreen };
        mAdapter = new ScreensAdapter(context, screenList, R.layout.screenitem, from, to, mDragController);
        setAdapter(mAdapter);
        setOnKeyListener(this);
        setPadding(0, 20, 0, 0);
		mScaleAnimation.setInterpolator(new AccelerateInterpolator());
		mScaleAnimation.setFillAfter(true);
        
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }
    
    /**
     * Zoom counts as visible only above 0.001 and as opaque only above 0.999, so float values near
     * 0 or 1 are treated as the end state.
     */
    public boolean isVisible() {
        return mZoom > 0.001f;
    }

    public boolean isOpaque() {
        return mZoom > 0.999f;
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        // Back closes the grid only while it is visible; any other case returns false so the key
        // propagates.
        if(isVisible()) {
            switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mLauncher.closeAllScreens(true);
                result = true;
                break;
            }
        }
        return result;
    }
    
	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
		// Refuses items dragged from the workspace and accepts other sources, including this grid.
		return !source.equals(mWorkspace);
	}

    @Override
	public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
		// A thumbnail dropped on this grid carries as id the place it was moved to on the way
		// (DragbleLinearLayout.onDragEnter), which becomes mTarget for onDropCompleted.
		if (source.equals(this)) {
			ItemInfo info = (ItemInfo) dragInfo;
			int orig = (int) info.id;
			// Shows the thumbnail at its final index again.
			getChildAt(orig).setVisibility(View.VISIBLE);
			mTarget = orig;
		} else {
			// A drop from another source unregisters the thumbnails as drop targets before the
			// grid closes.
			removeChildDrag();
			mLauncher.closeAllScreens(true);
		}
	}

    @Override
	public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle) {
		return null;
	}
    
    @Override
	public void onDropCompleted(View target, boolean success) {
		invalidate();
		Log.d(TAG, "target:" + mTarget + " source:" + mSource);
		List<Integer> origList = new ArrayList<Integer>();
		List<Integer> targetList = new ArrayList<Integer>();
		// The loop stops before the last child, which is the add tile that manage mode appends.
		// Each remaining child gives its old position and its new order.
		for (int i = 0; i < getChildCount() - 1; i++) {
			DragbleLinearLayout d = (DragbleLinearLayout) getChildAt(i);
			origList.add(d.getPosition());
			targetList.add(d.getOrder());
		}
		TimeTracker timeTracker = new TimeTracker();
		timeTracker.start();
		CellLayout c = ((CellLayout) mWorkspace.getChildAt(mSource));
		// mTarget is an index after removal, so moving screen 0 to 2 in [A,B,C] gives [B,C,A]. The
		// layout is fetched first so it can be re-added; equal indexes leave the workspace
		// untouched.
		if (mSource != mTarget) {
			mWorkspace.removeViewAt(mSource);
			mWorkspace.addView(c, mTarget);
		}
		timeTracker.printExecuteTime("remove and insert view");
		// The launcher re-maps stored items from old positions to new orders, and the list orders
		// are then renumbered to match.
		mLauncher.exchangeScreenItems(origList, targetList);
		
		resetScreenListOrder();
		mAdapter.notifyDataSetChanged();
	}

    @Override
	public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
	}

    @Override
	public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
	}

    @Override
	public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
	}

    public void onDropFromChild(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, int pos){
        // An item released on a thumbnail closes the grid on that screen and hands the drop to the
        // workspace with that screen index.
        removeChildDrag();
        mLauncher.closeAllScreens(pos, false);
        mWorkspace.setCurrentScreen(pos);
        mWorkspace.snapToScreen(pos);
        mWorkspace.onDropWithIndex(source, x, y, xOffset, yOffset, dragView, dragInfo, pos);
    }
    
	public void onClickFromChild(int index, int action) {

		switch (action) {
		case ADD_SCREEN:
			this.addCellLayout();
			break;
		case CHOOSE_SCREEN:
			removeChildDrag();
			mLauncher.closeAllScreens(index, false);
			mWorkspace.snapToScreen(index);
			break;
		case DELETE_SCREEN:
			if (mWorkspace.getChildCount() <= MIN_SCREENS) {
				makeToast(R.string.screen_low_limit_warning);
				break;
			}
			CellLayout c = (CellLayout) mWorkspace.getChildAt(index);
			// A screen holding items needs confirmation: Yes deletes through removeScreen and No
			// only closes the dialog.
			if (c.getChildCount() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mLauncher);
				builder.setTitle(R.string.warning);
				builder.setMessage(R.string.warning_msg_delete_non_empty_screen);
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ScreensBirdView.this.removeScreen(index);
						dialog.cancel();
					}
				});
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			} else {
				this.removeScreen(index);
			}
			break;
		case SET_HOME:
			// Sets home on both the launcher and the adapter so the thumbnail marking matches.
			mLauncher.setHomeScreen(index);
			mAdapter.setHomeScreen(index);
			break;
		}
	}  
    
	/**
	 * Child count includes the add tile, so after removal the last screen index is getChildCount()
	 * - 3. With 4 screens plus the tile (5 children), 3 screens remain and home is clamped to
	 * 0..2. A home screen after the deleted one moves back one with its screen.
	 */
	private void removeScreen(int index) {
		int home = mLauncher.getHomeScreen();
		if (index < home) {
			home--;
		}
        home = Math.max(0, Math.min(getChildCount() - 3, home));
        mLauncher.setHomeScreen(home);
        mAdapter.setHomeScreen(home);
        // Deleting the current screen or one before it moves the current screen back one, never
        // below 0.
        if (index <= mWorkspace.getCurrentScreen()) {
            mWorkspace.setCurrentScreen(Math.max(0, mWorkspace.getCurrentScreen() - 1));
        }
        
        // The field is also clamped directly to the range of screens left after deletion.
        mWorkspace.mCurrentScreen = Math.max(0, Math.min(getChildCount() - 3, mWorkspace.mCurrentScreen));
        mWorkspace.removeScreen(index);
		List<Integer> origList = new ArrayList<Integer>();
		List<Integer> targetList = new ArrayList<Integer>();
		for (int i = 0; i < this.getChildCount() - 1; i++) {
			DragbleLinearLayout d = (DragbleLinearLayout) this.getChildAt(i);
			int position = d.getPosition();
			d.getOrder();
			// A position at or after the deleted index is paired with position + 1, and earlier
			// ones with themselves. Deleting 1 with positions 0,1,2 gives 0→0, 1→2, 2→3.
			if (position >= index) {
				origList.add(position);
				targetList.add(position + 1);
			}else{
				origList.add(position);
				targetList.add(position);
			}
		}
        // The entry is removed and the orders renumbered before the launcher re-maps items.
        screenList.remove(index);
		resetScreenListOrder();
        mAdapter.notifyDataSetChanged();
		mLauncher.exchangeScreenItems(origList, targetList);
		makeToast(R.string.screen_delete_msg);
	}
	
	private void makeToast(int string) {
		// One Toast is reused, so a new message replaces the one showing instead of queueing
		// behind it.
		if (mToast == null) {
			mToast = Toast.makeText(getContext(), string, Toast.LENGTH_LONG);
		} else {
			mToast.setText(string);
		}
		mToast.show();
	}
	
    private void resetScreenListOrder() {
		for (int i = 0; i < screenList.size(); i++) {
			HashMap<String, Object> m = screenList.get(i);
			// Orders become list indexes, skipping the add tile marked -1. After moveChild turns
			// orders 0,1,2 into 1,2,0, they read 0,1,2 again.
			if ((Integer)(m.get("order")) != -1) {
				m.put("order", i);
			}
		}
	}
    
	public void addCellLayout() {
		// Adds a screen only while the workspace has fewer than 9, then appends a thumbnail rather
		// than rebuilding them all.
		if (mWorkspace.getChildCount() < 9) {
			mWorkspace.addCellLayout();
			updateBirdViews(true, true);
		}
	}
    
    private void removeChildDrag() {
        // With no drag controller nothing changes; otherwise each child stops being a drop target
        // and loses focusability.
        if(mDragController != null) {
            final int count = getChildCount();
            for(int i = 0; i < count; i++) {
                mDragController.removeDropTarget((DropTarget)getChildAt(i));
                getChildAt(i).setFocusable(false);
            }
        }
    }
    
    public void zoom(float zoom, boolean animate, boolean manageMode) {
        cancelLongPress();
        mZoom = zoom;
        // Visible zoom brings the grid to the front and rebuilds every thumbnail. Without
        // animation, onAnimationEnd runs at once, snapping zoom to 1 or 0 and hiding the grid when
        // closing.
        if(isVisible()) {
            mLauncher.zoomed(mZoom);
            getParent().bringChildToFront(this);
            setVisibility(View.VISIBLE);
            setFocusable(true);
            updateBirdViews(false, manageMode);
            if(animate) {
                startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.all_apps_2d_fade_in));
            } else {
                onAnimationEnd();
            }
        } else {
            if(animate) {
                startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.all_apps_2d_fade_out));
            } else {
                onAnimationEnd();
            }
        }
    }

    protected void updateBirdViews(boolean isUpdate, boolean manageMode) {
        int start = 0;
        // isUpdate appends thumbnails after the existing ones; otherwise the list is rebuilt from
        // screen 0, and manageMode appends the add tile.
        if(isUpdate) {
            start = screenList.size();
        }
        Resources resources = getResources();
        CellLayout cell = (CellLayout) mWorkspace.getChildAt(0);
        int end = mWorkspace.getChildCount(); 
        // Three thumbnails across. Width 480 with preview padding 5+5 gives extraW 30 and w 150;
        // screen padding 10+10 leaves 460, so wscale is 150/460 and each bitmap is 135 px wide
        // after the 0.9 factor.
        float max = 3f;

        Rect r = new Rect();
        resources.getDrawable(R.drawable.preview_background).getPadding(r);
        int extraW = (int) ((r.left + r.right) * max);
        int aW = cell.getWidth() - extraW;

        float w = aW / max;

        int width = cell.getWidth();
        int height = cell.getHeight();
        int x = cell.getLeftPadding();
        
        width -= (x + cell.getRightPadding());
        
        float wscale = w / width;
        
        // In update mode start is the list size counted before the trailing entry is dropped, and
        // end is one past the workspace child count.
        if(isUpdate) {
            //manage mode, only update the new screen
            screenList.remove(screenList.size() - 1);
            end++;
        } else {
            screenList.clear();
        }
        
        float sWidth = width * wscale * 0.9f;
        float sHeight = height * wscale * 0.9f;


        for(int i = start; i < end; i++) {
        	CellLayout screen = (CellLayout) mWorkspace.getChildAt(i);

            Bitmap bitmap = Bitmap.createBitmap((int)sWidth, (int)sHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            c.scale(0.9f * wscale, 0.9f * wscale);
            
            // When updating, an index with no CellLayout keeps a blank bitmap because drawing is
            // skipped. The translate removes the screen's padding so its content starts at the
            // bitmap's corner.
            if (screen != null || !isUpdate) {
                c.translate(-screen.getLeftPadding(), -screen.getTopPadding());
                screen.dispatchDraw(c);
            }
            HashMap<String, Object> screenMap = new HashMap<String, Object>();
            screenMap.put("order", i);
            screenMap.put("image", bitmap);
            screenList.add(screenMap);
        } 
        if(manageMode)
        {
            HashMap<String, Object> screenMap = new HashMap<String, Object>();
            screenMap.put("order", -1);
            screenMap.put("image", null);
            screenList.add(screenMap);
        }
        mAdapter.notifyDataSetChanged();
        invalidate();
    }

    protected void onAnimationEnd() {
        // Runs when the fade finishes, or directly from zoom. It snaps zoom to 0 or 1 and reports
        // the result to the launcher.
        if(!isVisible()) {
            setVisibility(View.GONE);
            removeChildDrag();
            mZoom = 0f;
        } else {
            mZoom = 1f;
        }
        mLauncher.zoomed(mZoom);
    }

	@Override
	public void surrender() {

	}

    @Override
	public void setWorkSpace(Workspace workspace) {
		// updateBirdViews and the child callbacks read mWorkspace, so this must be set before
		// zoom.
		mWorkspace = workspace;
		mAdapter.setWorkspace(mWorkspace);
	}
    
	@Override
	public void setDragcontroller(DragController dragController) {
		// Both drag-controller setters write the same field; only this one also passes the
		// controller to the adapter.
		mDragController = dragController;
		mAdapter.setDragController(mDragController);
	}

	public void setItemSelected(int index) {
		int n = this.getChildCount();
		// Every child becomes focusable; the child at index is selected and enlarged, and the rest
		// are deselected with their animation cleared.
		for (int i = 0; i < n; i++) {
			this.getChildAt(i).setFocusable(true);
			this.getChildAt(i).setFocusableInTouchMode(true);
			if (index == i) {
				this.getChildAt(i).setSelected(true);
				this.getChildAt(i).startAnimation(mScaleAnimation);
			} else {
				this.getChildAt(i).setSelected(false);
				this.getChildAt(i).clearAnimation();
			}
		}
		this.invalidate();
	}
	
	public void setItemSelectedWithoutAnimation(int index){
		int n = this.getChildCount();
		for (int i = 0; i < n; i++) {
			this.getChildAt(i).setFocusable(true);
			this.getChildAt(i).setFocusableInTouchMode(true);
			if (index == i) {
				this.getChildAt(i).setSelected(true);
			} else {
				this.getChildAt(i).setSelected(false);
			}
		}
		this.invalidate();
	}

	@Override
	public void setDragController(DragController dragController) {
		mDragController = dragController;
	}

	public boolean onLongClickFromChild(int pos) {
		
        // The ItemInfo id carries pos, and mSource records it for onDropCompleted.
        ItemInfo info = new ItemInfo();
        info.id = pos;
        mSource = pos;
        setItemSelectedWithoutAnimation(pos);
        mDragController.startDrag(this.getChildAt(pos), this, info, DragController.DRAG_ACTION_MOVE);
        return true;
	}

	public void moveChild(int source, int pos) {
		
		// Moving entry 0 to 2 in [A,B,C] gives [B,C,A]; the same index does nothing.
		if(pos != source){
			screenList.add(pos, screenList.remove(source));
			this.mAdapter.notifyDataSetChanged();
			}
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A hover long enough to fire switches to the thumbnail's screen, closes the grid and
			// starts the delete zone's drag handling.
			switch(msg.what){
			case HOLD_ON_SCREEN_ITEM:
				ScreensBirdView.this.performHapticFeedback(10);
				ScreensBirdView.this.mWorkspace.setCurrentScreen(msg.arg1);
				ScreensBirdView.this.mWorkspace.snapToScreen(msg.arg1);
				ScreensBirdView.this.mLauncher.closeAllScreens(msg.arg1, false);
				mLauncher.getDeleteZone().onDragStart();
				break;
				default:
					super.handleMessage(msg);
			}
		}
	};
	
	
	public void overChild(int id, boolean enter) {

		if (enter) {
			// Entering a thumbnail schedules the switch 1100 ms later, with its index in arg1.
			// Leaving cancels every pending switch, so only an uninterrupted hover fires.
			Message msg = mHandler.obtainMessage(HOLD_ON_SCREEN_ITEM, id, 0);
			mHandler.sendMessageDelayed(msg, 1100);
		} else {
			mHandler.removeMessages(HOLD_ON_SCREEN_ITEM);
		}
	
	}


}
