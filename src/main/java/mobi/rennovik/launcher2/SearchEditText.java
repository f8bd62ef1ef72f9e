/*
 * Passes every text change of the field to its SearchActivity, which updates suggestions from the
 * full current text. The watcher is installed in the constructor, so it runs before any activity
 * is set.
 */
package mobi.rennovik.launcher2;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The search screen's field: each change of its text updates the activity's suggestions.
 */
public class SearchEditText extends EditText {
    private SearchActivity mActivity;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // mActivity stays null until setActivity is called. Changes made before then are
                // dropped, not queued.
                if (mActivity != null) {
                    mActivity.updateSuggestion(s.toString());
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setActivity(SearchActivity activity) {
        mActivity = activity;
    }
}
