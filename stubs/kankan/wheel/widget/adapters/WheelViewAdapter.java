/*
 * A small stand-in for the android-wheel library's adapter interface, written for this project.
 */
package kankan.wheel.widget.adapters;

/**
 * The items a WheelView shows.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    /**
     * The library's interface declares no getItemText.
     */
    CharSequence getItemText(int index);
}
