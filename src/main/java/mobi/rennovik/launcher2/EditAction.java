/*
 * Holds one action as three ints fixed at construction: the id says what the item should do, and
 * the two resource ids give the list row's icon and title.
 */
package mobi.rennovik.launcher2;

/**
 * One entry of an item's action list (long press on a desktop item): an id the item executes, with
 * the icon and title the list shows.
 */
public class EditAction {
    private final int mId;
    private final int mIconResId;
    private final int mTitleResId;

    public EditAction(int id, int iconResId, int titleResId) {
        mId = id;
        mIconResId = iconResId;
        mTitleResId = titleResId;
    }

    public int getId() {
        return mId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }
}
