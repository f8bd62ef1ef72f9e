/*
 * Opens WidgetUpdateDialog for a package name in its intent extra and checks which texts it shows
 * and what its buttons do. The launcher's own package gets the launcher texts and an update button
 * that opens its store page. Another package gets the widget texts, and close only finishes the
 * dialog.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update prompt for a package. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
public class WidgetUpdateDialogTest {
    private static WidgetUpdateDialog open(String pkg) {
        // The package to prompt for travels in the DATA_PACKAGE_NAME extra, which the dialog reads
        // when it is created.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WidgetUpdateDialog.class)
                .putExtra(WidgetUpdateDialog.DATA_PACKAGE_NAME, pkg);
        // setup runs create, start and resume, so the layout and click listeners are in place
        // before the test reads them.
        return Robolectric.buildActivity(WidgetUpdateDialog.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherUpdateOpensItsStorePage() {
        WidgetUpdateDialog dialog = open("mobi.rennovik.launcher2");
        assertEquals(dialog.getString(R.string.launcher_need_update), text(dialog, R.id.widget_update_title));
        assertEquals(dialog.getString(R.string.launcher_need_update_msg), text(dialog, R.id.widget_update_msg));

        dialog.findViewById(R.id.widget_update).performClick();
        Intent market = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store page is built from the package given in the extra.
        assertEquals("market://details?id=mobi.rennovik.launcher2", market.getDataString());
        // Starting the store also finishes the dialog.
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void widgetUpdateShowsWidgetTextsAndCloseOnlyFinishes() {
        WidgetUpdateDialog dialog = open("com.example.weather");
        assertEquals(dialog.getString(R.string.widget_need_update), text(dialog, R.id.widget_update_title));
        assertEquals(dialog.getString(R.string.widget_need_update_msg), text(dialog, R.id.widget_update_msg));

        dialog.findViewById(R.id.widget_update_close).performClick();
        assertTrue(dialog.isFinishing());
        // Close starts no activity at all, only finishing.
        assertNull(shadowOf(dialog).getNextStartedActivity());
    }
}
