/*
 * Adds a title and a bitmap icon to the shared item fields and stores them as a title string and
 * PNG bytes; the getters return the fields and do not read the cache they are passed.
 */
package mobi.rennovik.launcher2;

import android.content.ContentValues;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * An item shown with a title and an icon.
 */
public class IconItemInfo extends ItemInfo {
    public CharSequence mTitle;
    public Bitmap mIcon;

    public IconItemInfo() {
    }

    public CharSequence getTitle(IconCache iconCache) {
        return mTitle;
    }

    public Bitmap getIcon(IconCache iconCache) {
        return mIcon;
    }

    @Override
    void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put("title", mTitle != null ? mTitle.toString() : null);
        values.put("icon", flattenBitmap(mIcon));
    }

    /**
     * A null bitmap gives null, so the stored icon value is then null; PNG is lossless, so the
     * quality of 100 has no effect.
     */
    static byte[] flattenBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
