/*
 * Gathers device and app values for a game SDK and runs its storage and phone-state permission
 * request. initMPSDK stores the context and game id in static fields, then requests permissions.
 * The activity must pass its permission results to onRequestPermissionsResult, which reports to
 * the same shared listener and finally calls complete(), reaching the caller's init callback.
 * Every other method reads the stored context or game id, so initMPSDK must run first.
 * getNativeAppOpenId keeps an id in a per-game file under a hidden directory on external storage
 * and reads it back from there.
 */
package com.talretia.game.mpsdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MpsdkNativeUtils {

    public static final String TAG = "MpsdkNativeUtils";
    /**
     * Request code sent with initMPSDK's request; onRequestPermissionsResult acts only on results
     * carrying this code.
     */
    private static final int REQUEST_PERMISSIONS_STATE = 999;
    /**
     * Prefix of the stored id file; GAME_ID is appended, so game id 7 gives mp_game_uid_7 and each
     * game keeps its own file.
     */
    private static final String FILE_NAME = "mp_game_uid_";
    private static final String DIRECTORY_NAME = ".mpsdk";
    /**
     * Set only by initMPSDK and must be an Activity, since requestRuntimePermissions casts it to
     * one to show the system prompt.
     */
    private static Context mContext;
    private static boolean mIsNeetRequestPermission;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};
    /**
     * Single shared listener: each requestRuntimePermissions call replaces it, and
     * onRequestPermissionsResult reports to whichever was set last.
     */
    private static PermissionListener mListener;

    /**
     * 权限申请需要先添加到PERMISSIONS数组
     */
    private static String[] PERMISSIONS_NO_READ_PHONE_STATE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Default used until initMPSDK stores the caller's game id; it selects which stored id file is
     * read and written.
     */
    private static String GAME_ID = "1";


    /**
     * MPSDK初始化
     *
     * @param context 主上下文
     */
    public static void initMPSDK(Context context, String gameid, OnInitCallbackListener onInitCallbackListener) {
        mContext = context;
        GAME_ID = gameid;
        // Denied permissions are only logged here, so init still completes when the user refuses
        // them.
        requestRuntimePermissions(PERMISSIONS_STORAGE, new PermissionListener() {
            @Override
            public void granted() {

            }

            @Override
            public void denied(List<String> deniedPermissions) {
                for (String deniedPermission : deniedPermissions) {
                    Log.e(TAG, "MPSDK权限申请未通过:" + deniedPermission);
                }
            }

            @Override
            public void complete() {
                Log.e(TAG, "权限申请完成");
                // Runs inside initMPSDK itself when every permission is already held or the API
                // level is below 23, otherwise later from onRequestPermissionsResult.
                onInitCallbackListener.complete();
            }
        }, REQUEST_PERMISSIONS_STATE);
    }

    /**
     * 将传入的uuid存入SD卡, 并返回SD卡中保存的值
     *
     * @param uuid
     * @return
     */
    public static String getNativeAppOpenId(String uuid) {
        /*
         * 拿getmpuuid去SD卡里面手动存一份这个OPENID
         * 如果有uuid存入SD卡
         */
        if (uuid != null && !uuid.isEmpty()) {
            // An existing file is never overwritten, so the first id stored for this game is the
            // one every later read returns.
            writeUUIDToSDCard(uuid);
        }

        /*
         * 不管getmpuuid能不能拿到值, 都直接去SD卡读一下这个值
         * 如果SD卡有值 则返回
         * 如果SD卡没值 则返回空字符串
         */
        return readUUIDFromSDCard();
    }

    /**
     * 按key获取渠道号或设备IMEI编号
     *
     * @param key
     * @return
     */
    public static String getMetaDataByKey(String key) {
        String value = "";

        // Null or empty keys give the empty string, as does any key other than the two handled
        // below.
        if (key == null || key.isEmpty()) {
            return value;
        }

        // 获取渠道号  该值必传!!!
        if ("MPSDK_CHANNEL".equals(key)) {
            // Unlike the other cases, a missing channel entry throws an Error instead of returning
            // empty.
            value = getMpsdkChannelCode(key);
        }

        // 获取设备IMEI编号
        else if ("MPSDK_IMEI".equals(key)) {
            value = getDeviceId();
        }

        return value;
    }

    /**
     * 获取META-DATA中的渠道号   该值必传!!!
     *
     * @param key
     * @return
     */
    private static String getMpsdkChannelCode(String key) {
        String code = "";
        if (key == null || key.isEmpty()) {
            return code;
        }

        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                // If the key is absent, get returns null and toString throws NullPointerException,
                // which is caught below, leaving code empty so the Error is thrown.
                code = applicationInfo.metaData.get(key).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (code == null || code.isEmpty()) {
            Log.e(TAG, "MPSDK_CHANNEL未配置,请在AndroidManifest.xml中配置");
            throw new Error("MPSDK_CHANNEL未配置,请在AndroidManifest.xml中配置");
        }

        return code;
    }

    /**
     * 获取设备IMEI编号
     *
     * @return
     */
    public static String getDeviceId() {
        // Reading the id needs READ_PHONE_STATE; without it getDeviceId throws SecurityException,
        // which is caught so the empty string is returned.
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "";
        if (telephonyManager != null) {
            try {
                if (telephonyManager.getDeviceId() != null) {
                    deviceId = telephonyManager.getDeviceId();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            Log.d("mpsdk deviceid--->", deviceId);
        }

        return deviceId;
    }

    /**
     * 获取手机型号
     *
     * @return
     */
    public static String getPhoneModel() {
        return Build.MODEL;
    }


    /**
     * 从SD卡读取UUID
     *
     * @return
     */
    private static String readUUIDFromSDCard() {
        String state = Environment.getExternalStorageState();
        // Storage not mounted, a missing file and any read error all give the empty string, so
        // callers cannot tell these cases apart.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            String sdCardPath = Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_NAME;
            File uuidTextFile = new File(sdCardPath, FILE_NAME + GAME_ID);
            if (!uuidTextFile.exists()) {
                System.err.println("UUID file is not exists................");
                return "";
            }
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(uuidTextFile);
                // The file is read into one buffer sized by available() and decoded with the
                // platform default charset, the same one getBytes uses when writing.
                int len = fis.available();
                byte[] buffer = new byte[len];
                fis.read(buffer);
                return new String(buffer);
            } catch (Exception e) {
                return "";
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            return "";
        }
    }

    /**
     * 将uuid存入外部存储
     *
     * @param uuid
     * @return
     */
    private static boolean writeUUIDToSDCard(String uuid) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File SDpath = Environment.getExternalStorageDirectory();
            File directory = new File(SDpath + File.separator + DIRECTORY_NAME);
            File uuidTextFile = new File(SDpath + File.separator + DIRECTORY_NAME + File.separator + FILE_NAME + GAME_ID);
            // If the directory already holds the file, nothing is written and true is returned;
            // the directory is only created when missing.
            if (directory.exists()) {
                if (uuidTextFile.exists()) {
                    return true;
                }
            } else {
                directory.mkdir();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(uuidTextFile);
                fos.write(uuid.getBytes());
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after a caught open or write error; getNativeAppOpenId ignores this result
            // and reads the file regardless.
            return false;
        }
        return false;
    }

    /**
     * 申请6.0及以上权限
     *
     * @param permissions  权限数组
     * @param listener     权限回调接口
     * @param RequestState 自定义申请状态码
     */
    public static void requestRuntimePermissions(String[] permissions, PermissionListener listener, int RequestState) {
        mListener = listener;
        // Below API 23 permissions are granted at install, so granted and complete are called at
        // once with no prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mListener.granted();
            mListener.complete();
            return;
        }
        List<String> permissionList = new ArrayList<>();
        // 遍历每一个权限
        for (String permission : permissions) {
            // granted() fires once per permission already held, so a listener may see it several
            // times before complete().
            if (ContextCompat.checkSelfPermission(mContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                //没有授权
                permissionList.add(permission);
            } else {
                //已经拥用了权限
                mListener.granted();
            }
        }

        // Only the missing permissions are requested; the answer arrives through
        // onRequestPermissionsResult, which then calls complete().
        if (!permissionList.isEmpty()) {
            //申请权限
            ActivityCompat.requestPermissions((Activity) mContext, permissionList.toArray(new String[permissionList.size()]), RequestState);
        } else {
            //全部授权通过
            mListener.complete();
        }
    }

    /**
     * 申请权限回调
     *
     * @param requestCode  请求状态码
     * @param permissions  权限数组
     * @param grantResults 申请结果数组，里面都是int类型的整数
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results carrying any other request code fall to default and reach no listener.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_STATE:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return;
                }
                // The arrays are parallel, grantResults[i] being the outcome for permissions[i].
                // Example: three permissions answered granted, denied, denied give one granted()
                // call and one denied() call listing two names.
                if (grantResults.length > 0) {
                    List<String> deniedPermissionList = new ArrayList<>();
                    // 遍历每一个授权结果
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            //权限申请成功
                            Log.e(TAG, "MPSDK权限申请通过:" + permission);
                            mListener.granted();
                        } else {
                            //权限申请失败
                            deniedPermissionList.add(permission);
                        }
                    }

                    if (!deniedPermissionList.isEmpty()) {
                        //权限申请失败
                        mListener.denied(deniedPermissionList);
                    }
                }
                //申请被中断时结果为空, 同样完成
                mListener.complete();
                break;
            default:
                break;
        }
    }
}
