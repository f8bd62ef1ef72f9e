/*
 * Parses a widget list XML resource into EZWidget objects, each owning the Preview objects that
 * follow its element. load walks the file once: an ezwidget element starts a widget, and each
 * later preview element attaches to the latest widget, so file order decides the grouping. Both
 * types read their values through the same styleable, so a preview's title comes from the same
 * name attribute as a widget's. A parse error ends the walk, and the widgets read so far are still
 * returned.
 */
package mobi.rennovik.launcher2;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A widget the picker offers (res/xml/ez_widgets.xml): its title, icon and previews, one per size
 * and provider. Hidden (not visible) when the file says so or when the system is older than its
 * min_api_level.
 */
public class EZWidget {
    private static final String TAG = "EZWidget";

    private final String mTitle;
    private final Drawable mIcon;
    private final boolean mVisible;
    /**
     * Filled by load after construction. getPreviews returns this list itself, so callers see and
     * can change it.
     */
    private final ArrayList<Preview> mPreviews = new ArrayList<Preview>();

    private EZWidget(TypedArray a) {
        mTitle = a.getString(R.styleable.EZWidgets_name);
        mIcon = a.getDrawable(R.styleable.EZWidgets_widget_icon);
        // Both conditions must hold. visible defaults to true and min_api_level to 0, so a widget
        // without either attribute is always shown.
        mVisible = a.getBoolean(R.styleable.EZWidgets_visible, true)
                && Build.VERSION.SDK_INT >= a.getInt(R.styleable.EZWidgets_min_api_level, 0);
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public List<Preview> getPreviews() {
        return mPreviews;
    }

    /** One size of the widget: its provider, its picture and its span in cells. */
    public static class Preview {
        private final ComponentName mComponent;
        private final Drawable mPreviewImage;
        private final String mPreviewTitle;
        private final int mCellX;
        private final int mCellY;
        private final int mMaxScreenCellX;
        private final int mMaxScreenCellY;

        private Preview(TypedArray a) {
            // The component attribute holds a flattened name, package then class, which
            // unflattenFromString splits.
            mComponent = ComponentName.unflattenFromString(a.getString(R.styleable.EZWidgets_component));
            mPreviewImage = a.getDrawable(R.styleable.EZWidgets_preview_image);
            mPreviewTitle = a.getString(R.styleable.EZWidgets_name);
            // A span missing from the file counts as one cell.
            mCellX = a.getInt(R.styleable.EZWidgets_cellX, 1);
            mCellY = a.getInt(R.styleable.EZWidgets_cellY, 1);
            mMaxScreenCellX = a.getInt(R.styleable.EZWidgets_maxScreenCellX, -1);
            mMaxScreenCellY = a.getInt(R.styleable.EZWidgets_maxScreenCellY, -1);
        }

        public ComponentName getComponent() {
            return mComponent;
        }

        public Drawable getPreviewImage() {
            return mPreviewImage;
        }

        public String getPreviewTitle() {
            return mPreviewTitle;
        }

        public int getCellX() {
            return mCellX;
        }

        public int getCellY() {
            return mCellY;
        }

        /** The widest home grid (in cells) this size suits, -1 for no limit. */
        public int getMaxScreenCellX() {
            return mMaxScreenCellX;
        }

        public int getMaxScreenCellY() {
            return mMaxScreenCellY;
        }

        /** The span, e.g. "4x1". */
        public String formatSpanXY() {
            return mCellX + "x" + mCellY;
        }
    }

    /**
     * Reads the widgets of the file: ezwidget elements, each holding its preview elements, with
     * the attributes of R.styleable.EZWidgets.
     */
    static ArrayList<EZWidget> load(Context context, int xmlId) {
        ArrayList<EZWidget> widgets = new ArrayList<EZWidget>();
        XmlResourceParser parser = context.getResources().getXml(xmlId);
        // The attribute set reads whichever element the parser stands on, so it serves every start
        // tag in turn.
        AttributeSet attrs = Xml.asAttributeSet(parser);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                // Obtained for every start tag, including the root and unknown elements, and
                // recycled after the widget or preview has copied out its values.
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EZWidgets);
                if ("ezwidget".equals(parser.getName())) {
                    widgets.add(new EZWidget(a));
                } else if ("preview".equals(parser.getName()) && !widgets.isEmpty()) {
                    widgets.get(widgets.size() - 1).mPreviews.add(new Preview(a));
                }
                a.recycle();
            }
        } catch (XmlPullParserException e) {
            Log.w(TAG, "bad widget list", e);
        } catch (IOException e) {
            Log.w(TAG, "bad widget list", e);
        } finally {
            // Closed whatever happened, releasing the resource parser.
            parser.close();
        }
        return widgets;
    }
}
