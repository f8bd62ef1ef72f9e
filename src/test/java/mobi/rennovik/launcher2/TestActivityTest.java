/*
 * Builds testActivity through a full Robolectric lifecycle and checks that the first view of its
 * layout is a TextView showing the application name string.
 */
package mobi.rennovik.launcher2;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class})
public class TestActivityTest {
    @Test
    public void showsItsLayout() {
        testActivity activity = Robolectric.buildActivity(testActivity.class).setup().get();
        // The framework content frame holds the view given to setContentView, so its first child
        // is the activity's own layout root.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        assertEquals(activity.getString(R.string.application_name),
                ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
