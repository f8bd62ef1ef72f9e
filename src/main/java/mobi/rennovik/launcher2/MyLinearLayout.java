/*
 * A plain LinearLayout with both standard view constructors, so it can be built in code or
 * inflated from XML. It adds no behaviour of its own.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root layout of the app manager screen.
 */
public class MyLinearLayout extends LinearLayout {

    public MyLinearLayout(Context context) {
        super(context);
    }

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
