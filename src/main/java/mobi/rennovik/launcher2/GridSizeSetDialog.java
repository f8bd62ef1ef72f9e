/*
 * An activity that lets the user pick a grid size with two number wheels, one for each axis.
 * Subclasses store the values through four abstract getters and setters. This class only maps
 * between stored values and wheel positions. Each wheel runs from 3 up to one more than the
 * calculated size for its axis.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public abstract class GridSizeSetDialog extends Activity implements View.OnClickListener {

    private int mMinShortAxis;
    private int mMaxShortAxis;
    private int mMinLongAxis;
    private int mMaxLongAxis;

    private WheelView mShortAxisWheelView;
    private WheelView mLongAxisWheelView;

    private Button mSaveButton;
    private Button mCancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.grid_size_set_dialog);

        mShortAxisWheelView = (WheelView) findViewById(R.id.short_axis_wheelview);
        mLongAxisWheelView = (WheelView) findViewById(R.id.long_axis_wheelview);

        mMinShortAxis = 3;
        // Example: a calculated short axis of 5 gives a range of 3 to 6, which is four wheel
        // items.
        mMaxShortAxis = LauncherApplication.mCalculatedAppDrawerShortAxis + 1;

        mMinLongAxis = 3;
        mMaxLongAxis = LauncherApplication.mCalculatedAppDrawerLongAxis + 1;
        
        NumericWheelAdapter shortAxisAdapter = new NumericWheelAdapter(this, mMinShortAxis, mMaxShortAxis);
        mShortAxisWheelView.setViewAdapter(shortAxisAdapter);
        
        NumericWheelAdapter longAxisAdapter = new NumericWheelAdapter(this, mMinLongAxis, mMaxLongAxis);
        mLongAxisWheelView.setViewAdapter(longAxisAdapter);

        // Runs after both adapters are set, since it positions the wheels by index.
        loadGridSize();

        mSaveButton = (Button) findViewById(R.id.save_button);
        mCancelButton = (Button) findViewById(R.id.cancel_button);

        mSaveButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_button:
                saveGridSize();
                finish();
                // Saving finishes the activity and then calls Utilities.killSelf(). Cancel
                // finishes without writing anything.
                Utilities.killSelf();
                break;
            case R.id.cancel_button:
                finish();
                break;
            default:
                break;
        }
    }

    protected void loadGridSize() {
        int currentShortAxis = getShortAxisValue();
        int currentLongAxis = getLongAxisValue();

        // A stored value outside the wheel range falls back to the calculated size; with range 3
        // to 6, a stored 8 becomes 5.
        if (currentShortAxis < mMinShortAxis || currentShortAxis > mMaxShortAxis) {
            currentShortAxis = LauncherApplication.mCalculatedAppDrawerShortAxis;
        }

        if (currentLongAxis < mMinLongAxis || currentLongAxis > mMaxLongAxis) {
            currentLongAxis = LauncherApplication.mCalculatedAppDrawerLongAxis;
        }

        // The wheel index is the value minus the minimum, so 5 sits at index 2.
        mShortAxisWheelView.setCurrentItem(currentShortAxis - mMinShortAxis);
        mLongAxisWheelView.setCurrentItem(currentLongAxis - mMinLongAxis);
    }

    protected void saveGridSize() {
        // The inverse of loadGridSize's mapping: index 1 saves 4.
        setShortAxisValue(mMinShortAxis + mShortAxisWheelView.getCurrentItem());
        setLongAxisValue(mMinLongAxis + mLongAxisWheelView.getCurrentItem());
    }

    abstract int getShortAxisValue();

    abstract int getLongAxisValue();

    abstract void setShortAxisValue(int shortAxisValue);

    abstract void setLongAxisValue(int longAxisValue);
}
