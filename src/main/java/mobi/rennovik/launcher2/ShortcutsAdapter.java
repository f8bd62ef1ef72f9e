/*
 * Supplies list cells for a set of shortcuts plus one trailing "add" cell. getCount reports one
 * more than the backing list, and getItem returns null for that extra position. getView draws
 * either the add drawable with empty text, or the shortcut's icon and title taken from the
 * application's icon cache. The two-argument constructor sorts the caller's list in place with the
 * app-name comparator before the adapter uses it.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import mobi.rennovik.launcher2.settings.Preferences;

/**
 * A {@link ListAdapter} that shows a list of application's {@link ShortcutInfo} items.
 */
public class ShortcutsAdapter extends ArrayAdapter<ShortcutInfo> {
    private final LayoutInflater mInflater;
    private final IconCache mIconCache;
    private boolean mCreateNew = false;
    private Context mContext;

    public ShortcutsAdapter(Context context, ArrayList<ShortcutInfo> applications, boolean createNew) {
        super(context, 0, applications);
        mInflater = LayoutInflater.from(context);
        mIconCache = ((LauncherApplication) context.getApplicationContext()).getIconCache();
        this.mCreateNew = createNew;
        mContext = context;
    }

    public ShortcutsAdapter(Context context, ArrayList<ShortcutInfo> applications) {
        this(context, applications, false);
        Collections.sort(applications, Preferences.getInstance().getAppNameComparator());
    }

    @Override
    public int getCount() {
        // The extra count is the add cell; with 3 shortcuts the view shows 4 cells, and position 3
        // is the add cell.
        return super.getCount() + 1;
    }

    @Override
    public ShortcutInfo getItem(int position) {
        // The position equal to the real count maps to null, which getView draws as the add cell,
        // so callers of getItem must handle a null item.
        return position == super.getCount() ? null : super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
        }

        ShortcutInfo info = getItem(position);
        // The cast relies on the root of the inflated application_boxed layout being a TextView.
        TextView textView = (TextView) convertView;
        if (info == null) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, mContext.getResources().getDrawable(R.drawable.ic_launcher_add), null, null);
            textView.setText("");
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, new FastBitmapDrawable(info.getIcon(mIconCache)), null, null);
            textView.setText(info.getTitle(mIconCache));
        }
        return convertView;
    }
}
