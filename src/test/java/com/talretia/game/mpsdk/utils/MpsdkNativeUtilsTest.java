/*
 * Robolectric tests of MpsdkNativeUtils as MainActivity starts it: the permission request under
 * code 999 and how a partial, cancelled or already granted answer is logged and still completes
 * init, so the first ad is preloaded; the open id that is stored once on external storage and read
 * back; and the metadata and device lookups.
 */
package com.talretia.game.mpsdk.utils;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import demo.MainActivity;
import demo.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MpsdkNativeUtilsTest {
    /**
     * The three permissions MPSDK asks for, in the order the result arrays below line up with.
     */
    private static final String[] ALL = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The preload answer is posted to the main looper, so the looper is drained before counting
     * MainActivity's preload-complete lines.
     */
    private static int preloads() {
        shadowOf(Looper.getMainLooper()).idle();
        return TestSupport.logs("MainActivity", "预加载完成");
    }

    @Test
    public void partlyDeniedPermissionsAreLoggedAndInitStillCompletes() {
        MainActivity activity = start();
        assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A result under any code other than 999 is ignored, so no completion is logged yet.
        activity.onRequestPermissionsResult(1, ALL, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(0, TestSupport.logs(MpsdkNativeUtils.TAG, "权限申请完成"));

        activity.onRequestPermissionsResult(999, ALL, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED});
        // Each permission is logged by its own result: WRITE_EXTERNAL_STORAGE as passed,
        // READ_PHONE_STATE as denied, and nothing marks READ_EXTERNAL_STORAGE as denied.
        assertEquals(1, TestSupport.logs(MpsdkNativeUtils.TAG, "MPSDK权限申请通过:" + WRITE_EXTERNAL_STORAGE));
        assertEquals(1, TestSupport.logs(MpsdkNativeUtils.TAG, "MPSDK权限申请未通过:" + READ_PHONE_STATE));
        assertEquals(0, TestSupport.logs(MpsdkNativeUtils.TAG, "MPSDK权限申请未通过:" + READ_EXTERNAL_STORAGE));
        // Completion is logged once and the preload still runs although one permission was denied.
        assertEquals(1, TestSupport.logs(MpsdkNativeUtils.TAG, "权限申请完成"));
        assertEquals(1, preloads());
    }

    @Test
    public void cancelledPermissionRequestStillCompletesInit() {
        MainActivity activity = start();
        // Empty arrays are what a cancelled dialog delivers; init completes all the same.
        activity.onRequestPermissionsResult(999, new String[0], new int[0]);
        assertEquals(1, TestSupport.logs(MpsdkNativeUtils.TAG, "权限申请完成"));
        assertEquals(1, preloads());
    }

    @Test
    public void permissionsGrantedBeforehandCompleteAtOnceWithoutARequest() {
        // With every permission granted before start, no request is made and completion is logged
        // during start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        MainActivity activity = start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, TestSupport.logs(MpsdkNativeUtils.TAG, "权限申请完成"));
        assertEquals(1, preloads());
    }

    @Test
    public void openIdIsWrittenOnceToExternalStorageAndReadBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // A null id with no stored file gives an empty string.
        assertEquals("", MpsdkNativeUtils.getNativeAppOpenId(null));

        // The first non-empty id is written to .mpsdk/mp_game_uid_ followed by the game id under
        // external storage, and returned.
        assertEquals("uuid-first", MpsdkNativeUtils.getNativeAppOpenId("uuid-first"));
        File file = new File(Environment.getExternalStorageDirectory(), ".mpsdk/mp_game_uid_YOUR_GAME_ID");
        assertEquals("uuid-first", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // Once stored, the file wins: later ids, even an empty one, return the first id and leave
        // the file unchanged.
        assertEquals("uuid-first", MpsdkNativeUtils.getNativeAppOpenId("uuid-second"));
        assertEquals("uuid-first", MpsdkNativeUtils.getNativeAppOpenId(""));
        assertEquals("uuid-first", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted the lookup gives an empty string whatever id is passed.
        assertEquals("", MpsdkNativeUtils.getNativeAppOpenId("uuid-third"));
    }

    @Test
    public void channelAndDeviceInfo() {
        start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("861234567890123");
        // While telephony sees no READ_PHONE_STATE permission, the IMEI lookup falls back to an
        // empty string.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals("", MpsdkNativeUtils.getMetaDataByKey("MPSDK_IMEI"));
        shadowOf(telephony).setReadPhoneStatePermission(true);

        // The channel comes from the manifest metadata; an unknown or empty key gives an empty
        // string.
        assertEquals("YOUR_MPSDK_CHANNEL", MpsdkNativeUtils.getMetaDataByKey("MPSDK_CHANNEL"));
        assertEquals("861234567890123", MpsdkNativeUtils.getMetaDataByKey("MPSDK_IMEI"));
        assertEquals("", MpsdkNativeUtils.getMetaDataByKey("MPSDK_OTHER"));
        assertEquals("", MpsdkNativeUtils.getMetaDataByKey(""));
        assertEquals(Build.MODEL, MpsdkNativeUtils.getPhoneModel());
    }
}
