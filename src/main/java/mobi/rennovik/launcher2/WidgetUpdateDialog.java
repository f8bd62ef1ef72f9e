/*
 * Shows an update prompt for the package named in the DATA_PACKAGE_NAME extra. When that package
 * is this app itself, the title and message switch to launcher-specific strings; otherwise the
 * layout's own text stays. The close button just finishes, while tapping the update area opens the
 * package's market page through Utilities.gotoMarket and then finishes.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WidgetUpdateDialog extends Activity implements
        View.OnClickListener {
    private static final String TAG = "WidgetUpdateDialog";

    /**
     * Extra key that callers must set on the launching intent.
     */
    public static final String DATA_PACKAGE_NAME = "package_name";
    private String mPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_update_dialog);

        Intent intent = getIntent();
        mPackageName = intent.getStringExtra(DATA_PACKAGE_NAME);
        MyLog.d(TAG, "mPackageName:" + mPackageName);
        TextView title = (TextView) findViewById(R.id.widget_update_title);
        TextView msg = (TextView) findViewById(R.id.widget_update_msg);
        // Comparing with this app's own package name is what selects the launcher wording.
        if (mPackageName.equals(getPackageName())) {
            title.setText(R.string.launcher_need_update);
            msg.setText(R.string.launcher_need_update_msg);
        }

        ImageButton mClose = (ImageButton) findViewById(R.id.widget_update_close);
        mClose.setOnClickListener(this);

        LinearLayout updateLayout = (LinearLayout) findViewById(R.id.widget_update);
        updateLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.widget_update_close:
            finish();
            break;

        // The whole update area is the click target, so taps anywhere in it open the market page.
        case R.id.widget_update:
            Utilities.gotoMarket(this, mPackageName);
            // Finishing after the launch keeps the dialog from remaining in the back stack.
            finish();
            break;

        default:
            break;
        }
    }
}
