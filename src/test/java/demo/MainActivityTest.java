/*
 * Checks a full start of MainActivity: the assets ad list is loaded with three entries, MPSDK asks
 * for three permissions under code 999, and nothing is preloaded until the user grants them, after
 * which exactly one preload completes.
 */
package demo;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The start: also the README's start command, which answers the permission dialog with Allow. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startFillsTheAdListAsksForPermissionsAndPreloadsTheFirstVideo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, GameDef.videoConfigList.size());
        assertEquals("gdt", GameDef.videoConfigList.get(0).getChannel());
        assertEquals("kwai", GameDef.videoConfigList.get(1).getChannel());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(999, request.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE},
                request.requestedPermissions);
        // Before the dialog is answered, MPSDK's completion callback has not run.
        assertEquals(0, TestSupport.logs("MainActivity", "预加载完成"));

        // the user taps Allow
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        // The preload answer is posted to the main looper, so the looper is drained before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TestSupport.logs("MainActivity", "预加载完成"));
    }
}
