/*
 * Shortcut whose icon falls back to a built-in phone drawable when its title is "dial" and it has
 * no icon of its own; every other case uses the inherited icon.
 */
package mobi.rennovik.launcher2;

import android.graphics.Bitmap;

public class QuickBarShortcutInfo extends ShortcutInfo {
    @Override
    public Bitmap getIcon(IconCache iconCache) {
        if (mTitle.equals("dial") && mIcon == null) {
            return Utilities.createIconBitmap(
                    iconCache.getContext().getResources()
                            .getDrawable(R.drawable.hotseat_phone),
                    iconCache.getContext());
        } else {
            return super.getIcon(iconCache);
        }
    }
}
