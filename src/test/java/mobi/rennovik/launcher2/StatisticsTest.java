/*
 * Opens the app manager's statistics page on the prepared device and checks each figure by its
 * text, the storage bars by the colours drawn on either side of the used share, and the battery
 * image by its resource id. Some tests change the device first, with a battery broadcast carrying
 * a plug value or with external storage marked removed. Clearing the cache is followed through its
 * progress dialog, which must be showing right after the click and gone once the cache reads 0B.
 */
package mobi.rennovik.launcher2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the statistics page shows memory, storage, cache and battery, and clears the cache. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.PackageManagerShadow.class, Device.ActivityManagerShadow.class},
        qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatisticsTest extends AppManagerTestBase {
    // The colours assertBar expects on the used and the free side of a bar.
    static final int USED = 0xfff0a030;
    static final int FREE = 0xff4a4a4a;

    @Test
    public void showsMemoryStorageBatteryAndClearsTheCache() {
        start();
        assertEquals(":412.0MB", text(R.id.app_manager_status_text_free_memory));
        // Internal storage: 4096-byte blocks, 1000000 in all, 400000 free.
        assertEquals("|3.8GB", text(R.id.app_manager_status_text_all_internal_storage));
        // Worked: 600000 used blocks × 4096 bytes / 1024³ = 2.29, shown as 2.3GB; the 400000 free
        // blocks give 1.53, shown as 1.5GB; the total of 3.81 shows as 3.8GB; 600000 of 1000000
        // gives the 60% bar.
        assertEquals(":2.3GB", text(R.id.app_manager_status_text_used_internal_storage));
        assertEquals(":1.5GB", text(R.id.app_manager_status_text_free_internal_storage));
        assertBar(R.id.app_manager_phone_status_internal_storage_bar, 60);
        assertEquals("|7.6GB", text(R.id.app_manager_text_all_external_sdcard_storage));
        assertEquals(":1.9GB", text(R.id.app_manager_text_used_external_sdcard_storage));
        assertEquals(":5.7GB", text(R.id.app_manager_text_free_external_sdcard_storage));
        // On the SD card, 1.9 of 7.6GB used is the 25% bar.
        assertBar(R.id.app_manager_phone_status_sd_card_bar, 25);
        // Cache of all apps, the system app's too: (3+5+2+1+7+4+35) * 64KB.
        assertEquals("8.6MB", text(R.id.cache_size_text));

        assertEquals("|76%", text(R.id.battery_life_text));
        assertEquals("31\u2103", text(R.id.app_manager_battery_temp_text));
        assertEquals("Good", text(R.id.app_manager_battery_health_status_text));
        assertEquals("4.012V", text(R.id.app_manager_battery_voltage_text));
        assertEquals("Charging", text(R.id.app_manager_battery_charge_status_text));
        assertEquals(R.drawable.app_manager_status_battery_status_pluged, batteryImage());

        view(R.id.clear_cache_layout).performClick(); // no idling: the dialog shows until the work is done
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog must be a ProgressDialog that is still showing.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitUntil(() -> !progress.isShowing());
        // Once the work ends the dialog closes, and the cache figure is recomputed as 0B.
        assertEquals("0B", text(R.id.cache_size_text));
    }

    @Test
    public void theChargingStateFollowsThePlugBroadcasts() {
        // A plug value of 0 means unplugged: NotCharging, with the full-battery icon.
        Device.battery(app, 0);
        start();
        assertEquals("NotCharging", text(R.id.app_manager_battery_charge_status_text));
        assertEquals(R.drawable.app_manager_status_icon_battery_status_full, batteryImage());

        // A later USB plug broadcast updates the open page without restarting it.
        Device.battery(app, BatteryManager.BATTERY_PLUGGED_USB);
        waitUntil(() -> text(R.id.app_manager_battery_charge_status_text).equals("Charging"));
        assertEquals(R.drawable.app_manager_status_battery_status_pluged, batteryImage());
    }

    @Test
    public void withoutAnSdCardItsFiguresAreZero() {
        // With external storage removed, the SD figures are all zero, while internal storage is
        // unaffected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        assertEquals("|0B", text(R.id.app_manager_text_all_external_sdcard_storage));
        assertEquals(":0B", text(R.id.app_manager_text_used_external_sdcard_storage));
        assertEquals(":0B", text(R.id.app_manager_text_free_external_sdcard_storage));
        assertEquals("|3.8GB", text(R.id.app_manager_status_text_all_internal_storage));
    }

    private int batteryImage() {
        // getCreatedFromResId gives the resource the shown drawable was loaded from.
        return shadowOf(((ImageView) view(R.id.app_manager_battery_status_image)).getDrawable()).getCreatedFromResId();
    }

    /** The bar as drawn: the used colour up to the used share, the free colour after it. */
    private void assertBar(int id, int usedPercent) {
        View bar = view(id);
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        // The bar is drawn into an offscreen bitmap at its laid-out size.
        bar.draw(new Canvas(bitmap));
        int y = bar.getHeight() / 2;
        // Worked: for a 300-pixel bar at 60%, x = 300 × 57 / 100 = 171 must be USED and x = 300 ×
        // 63 / 100 = 189 must be FREE; the 3-point margin keeps both samples clear of the
        // boundary.
        assertEquals(USED, bitmap.getPixel(bar.getWidth() * (usedPercent - 3) / 100, y));
        assertEquals(FREE, bitmap.getPixel(bar.getWidth() * (usedPercent + 3) / 100, y));
    }
}
