/*
 * Holds a provider's package name, layout id and an ordered list of text and image-resource
 * actions. apply inflates the layout through that package's restricted context, unless it is the
 * caller's own package, and then runs reapply. reapply performs each action on the view with its
 * id and skips ids not found. The parcel holds package, layout, action count, then each action's
 * type, id and value.
 */
package mobi.intuitit.android.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small stand-in for the MySimpleRemoteViews of the scrollable-widget library (mobi.intuitit),
 * written for this project: a provider's layout with the texts and images to set in it, sent to
 * the launcher in an intent and applied there.
 */
public class MySimpleRemoteViews implements Parcelable {
    private static final int TEXT = 0;
    private static final int IMAGE_RESOURCE = 1;

    private final String mPackage;
    private final int mLayoutId;
    /** Actions in order: type, view id and value. */
    private final ArrayList<Object[]> mActions = new ArrayList<Object[]>();

    public MySimpleRemoteViews(String packageName, int layoutId) {
        mPackage = packageName;
        mLayoutId = layoutId;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    public void setTextViewText(int viewId, CharSequence text) {
        mActions.add(new Object[] {TEXT, viewId, text != null ? text.toString() : null});
    }

    public void setImageViewResource(int viewId, int resId) {
        mActions.add(new Object[] {IMAGE_RESOURCE, viewId, resId});
    }

    /** Inflates the layout (from the provider's package) and runs the actions on it. */
    public View apply(Context context, ViewGroup parent) {
        Context packageContext = context;
        if (!context.getPackageName().equals(mPackage)) {
            try {
                packageContext = context.createPackageContext(mPackage, Context.CONTEXT_RESTRICTED);
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("package " + mPackage + " is not installed", e);
            }
        }
        View view = LayoutInflater.from(packageContext).inflate(mLayoutId, parent, false);
        reapply(context, view);
        return view;
    }

    public void reapply(Context context, View view) {
        for (Object[] action : mActions) {
            View target = view.findViewById((Integer) action[1]);
            if (target == null) {
                continue;
            }
            if ((Integer) action[0] == TEXT) {
                ((TextView) target).setText((String) action[2]);
            } else {
                ((ImageView) target).setImageResource((Integer) action[2]);
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackage);
        dest.writeInt(mLayoutId);
        dest.writeInt(mActions.size());
        for (Object[] action : mActions) {
            dest.writeInt((Integer) action[0]);
            dest.writeInt((Integer) action[1]);
            if ((Integer) action[0] == TEXT) {
                dest.writeString((String) action[2]);
            } else {
                dest.writeInt((Integer) action[2]);
            }
        }
    }

    public static final Parcelable.Creator<MySimpleRemoteViews> CREATOR = new Parcelable.Creator<MySimpleRemoteViews>() {
        public MySimpleRemoteViews createFromParcel(Parcel in) {
            MySimpleRemoteViews views = new MySimpleRemoteViews(in.readString(), in.readInt());
            for (int i = in.readInt(); i > 0; i--) {
                int type = in.readInt();
                int viewId = in.readInt();
                views.mActions.add(new Object[] {type, viewId, type == TEXT ? in.readString() : in.readInt()});
            }
            return views;
        }

        public MySimpleRemoteViews[] newArray(int size) {
            return new MySimpleRemoteViews[size];
        }
    };
}
