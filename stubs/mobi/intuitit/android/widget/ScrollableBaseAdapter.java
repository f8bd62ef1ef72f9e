package mobi.intuitit.android.widget;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * A small stand-in for the ScrollableBaseAdapter of the scrollable-widget library (mobi.intuitit),
 * written for this project: the adapter of a scrollable widget's list, whose rows come from a
 * provider's data.
 */
public abstract class ScrollableBaseAdapter extends BaseAdapter {
    /** Reads the provider's data again. */
    public abstract void notifyToRegenerate();

    /** Lets go of the cached rows. */
    public abstract void dropCache(Context context);
}
