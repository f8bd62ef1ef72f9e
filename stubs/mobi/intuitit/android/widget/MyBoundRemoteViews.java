/*
 * Each cached row is a String array in step with mBindings, so row[i] holds the value for
 * mBindings.get(i). setBindingCursor must therefore follow every setBound call, and moveCursor
 * chooses the row that apply or reapplyBinding writes. Nothing is written while the position is -1
 * or past the cache. Only the bindings cross a Parcel, written after the RemoteViews part and read
 * back in the same order; the cached rows do not cross.
 */
package mobi.intuitit.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small stand-in for the MyBoundRemoteViews of the scrollable-widget library (mobi.intuitit),
 * written for this project: the RemoteViews of one row of a scrollable widget, whose views are
 * bound to columns of the provider's data. The launcher caches the rows of a cursor, moves to a
 * row and applies the views with that row's values.
 */
public class MyBoundRemoteViews extends RemoteViews {
    private static final int TEXT = 0;
    private static final int IMAGE_RESOURCE = 1;

    /** Bindings: view id, column name and type (TEXT, IMAGE_RESOURCE). */
    private final ArrayList<Object[]> mBindings = new ArrayList<Object[]>();
    /** The values of the bound columns, one array per row. */
    private final ArrayList<String[]> mRows = new ArrayList<String[]>();
    private int mPosition = -1;

    public MyBoundRemoteViews(String packageName, int layoutId) {
        super(packageName, layoutId);
    }

    public MyBoundRemoteViews(Parcel parcel) {
        super(parcel);
        for (int i = parcel.readInt(); i > 0; i--) {
            mBindings.add(new Object[] {parcel.readInt(), parcel.readString(), parcel.readInt()});
        }
    }

    /** The view shows the row's value of the column as its text. */
    public void setBoundText(int viewId, String column) {
        mBindings.add(new Object[] {viewId, column, TEXT});
    }

    /** The image view shows the drawable whose resource id is the row's value of the column. */
    public void setBoundImageResource(int viewId, String column) {
        mBindings.add(new Object[] {viewId, column, IMAGE_RESOURCE});
    }

    /** Caches the bound columns of every row; the cursor can be closed afterwards. */
    public void setBindingCursor(Cursor cursor, Context context) {
        mRows.clear();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String[] row = new String[mBindings.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(cursor.getColumnIndexOrThrow((String) mBindings.get(i)[1]));
            }
            mRows.add(row);
        }
        mPosition = -1;
    }

    public int getCursorCacheSize() {
        return mRows.size();
    }

    public void moveCursor(int position) {
        mPosition = position;
    }

    public void dropCache() {
        mRows.clear();
        mPosition = -1;
    }

    /** The row's views: the layout with the RemoteViews' actions and the current row's values. */
    @Override
    public View apply(Context context, ViewGroup parent) {
        View view = super.apply(context, parent);
        reapplyBinding(view);
        return view;
    }

    /** Sets the current row's values in a view applied before. */
    public void reapplyBinding(View view) {
        if (mPosition < 0 || mPosition >= mRows.size()) {
            return;
        }
        String[] row = mRows.get(mPosition);
        for (int i = 0; i < row.length; i++) {
            View target = view.findViewById((Integer) mBindings.get(i)[0]);
            if (target == null) {
                continue;
            }
            // An image value is parsed as an int resource id, so a non-numeric value throws
            // NumberFormatException, while a null value leaves the image unchanged.
            if ((Integer) mBindings.get(i)[2] == TEXT) {
                ((TextView) target).setText(row[i]);
            } else if (row[i] != null) {
                ((ImageView) target).setImageResource(Integer.parseInt(row[i]));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mBindings.size());
        for (Object[] binding : mBindings) {
            dest.writeInt((Integer) binding[0]);
            dest.writeString((String) binding[1]);
            dest.writeInt((Integer) binding[2]);
        }
    }

    public static final Parcelable.Creator<MyBoundRemoteViews> CREATOR = new Parcelable.Creator<MyBoundRemoteViews>() {
        public MyBoundRemoteViews createFromParcel(Parcel in) {
            return new MyBoundRemoteViews(in);
        }

        public MyBoundRemoteViews[] newArray(int size) {
            return new MyBoundRemoteViews[size];
        }
    };
}
