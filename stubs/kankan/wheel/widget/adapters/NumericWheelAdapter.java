/*
 * A small stand-in for the android-wheel library's NumericWheelAdapter, written for this project.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The numbers min..max, both included; item i is min + i.
 */
public class NumericWheelAdapter implements WheelViewAdapter {
    private final int mMin;
    private final int mMax;

    public NumericWheelAdapter(Context context, int min, int max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public int getItemsCount() {
        return mMax - mMin + 1;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Any index gives a number in this stub; the library's adapter returns null outside
        // 0..count-1.
        return Integer.toString(mMin + index);
    }
}
