/*
 * Runs the program under Robolectric as a device would, for inspection rather than assertions. It
 * starts a local update server and routes plain HTTP to it through the proxy properties, prepares
 * the device with Device.play, and starts the chosen activity. It then advances the main looper
 * for about a second, prints every visible text and saves a picture of the window. All settings
 * come in as system properties.
 */
package mobi.rennovik.launcher2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, its host (kept out of the default test run):
 * plays a device, starts the activity named by -Dstart.activity (the Launcher by default;
 * -Dstart.package gives WidgetUpdateDialog its package; the update check asks the update server
 * stand-in, which knows -Dupdate.versions=pkg=code,...),
 * lets the main looper run, prints the texts on the screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The update URL stays as written; the standard proxy settings send it to the update server
        // stand-in on this machine, which knows the versions given as -Dupdate.versions=pkg=code,...
        java.util.Map<String, Integer> versions = new java.util.HashMap<String, Integer>();
        // An unset property splits into one empty string, and pieces without '=' are skipped, so
        // an empty version list is allowed; a non-numeric code throws NumberFormatException.
        for (String pair : System.getProperty("update.versions", "").split(",")) {
            if (pair.contains("=")) {
                versions.put(pair.split("=")[0], Integer.parseInt(pair.split("=")[1]));
            }
        }
        // Port 0 is passed in, and the port actually used is read back through getPort() for the
        // proxy setting.
        mobi.rennovik.updateserver.UpdateServer server = mobi.rennovik.updateserver.UpdateServer.start(0, versions);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Device.play(RuntimeEnvironment.getApplication());
        String name = System.getProperty("start.activity", "Launcher");
        // A bare name is taken from this package; a name containing a dot is used as a full class
        // name.
        Class<?> cls = Class.forName(name.contains(".") ? name : "mobi.rennovik.launcher2." + name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        String pkg = System.getProperty("start.package");
        if (pkg != null) {
            intent.putExtra(WidgetUpdateDialog.DATA_PACKAGE_NAME, pkg);
        }
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup().visible();
        Activity activity = controller.get();
        // The main looper's clock moves on with the waits, as a device's does.
        for (int i = 0; i < 50; i++) {
            // Each pass advances looper time by 20 ms and also sleeps 20 ms of real time. Fifty
            // passes give about one second of each, so background threads can post their results.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root, "");
        // The bitmap takes the decor view's laid-out size; native graphics mode makes the drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== picture of the screen: " + png.getAbsolutePath());
        server.stop();
    }

    // Walks the tree depth first. A view that is not VISIBLE is skipped together with all its
    // children, and each level indents by one more space.
    static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent + " ");
            }
        }
    }
}
