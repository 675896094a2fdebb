/*
 * Downloads an APK and starts its installation by one of two routes that share the singleton's
 * fields. downloadBySelf hands the request to the system DownloadManager. A ContentObserver on the
 * downloads provider then starts a task that queries downloaded and total bytes every five seconds
 * and posts them to downLoadHandler, which reports progress to the listener. Meanwhile a
 * DownloadReceiver waits for the completion broadcast with the matching id and then calls
 * installNormal. downloadByHttp instead fetches the file with OkHttpUtils into a fixed folder,
 * throttles progress callbacks, and installs when the response arrives, or at once when the file
 * already exists. Reported progress is rounded to two decimals.
 */
package demo.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

/**
 * Description: 通过系统下载工具下载APK，并实现自动安装
 */
public class DownloadMgr {
    private static final String TAG="DownloadMgr";

    private static final String FOLDER_NAME = "wptcc";

    /**
     * Listener of the latest downloadBySelf call; the handler reads it, and a null listener
     * silences polled progress.
     */
    private OnProgressListener onProgressListener;

    //下载器
    private DownloadManager downloadManager;
    //上下文
    private Context mContext;
    //下载的ID
    private long downloadId;
    /**
     * A new one is created on each downloadBySelf call; its constructor also creates the executor
     * that polls progress.
     */
    private DownloadChangeObserver downloadObserver;

    //下载更新安装包的类型
    private static final int HANDLE_DOWNLOAD = 1;
    //下载的文件路径
    private static String downloadUpdateApkFilePath;
    private boolean isRegister = false;

    /**
     * Created eagerly when the class loads, which also builds downLoadHandler. Handler() binds to
     * the Looper of the current thread, so the class must first be touched on a thread that has
     * one, such as the main thread.
     */
    private static final DownloadMgr ourInstance = new DownloadMgr();

    private DownloadMgr() {
    }

    public static DownloadMgr getInstance() {
        return ourInstance;
    }

    /*
     *   使用系统下载器下载
     *@param url
     *@param apkName
     *@param downloadTitle
     */
    public void downloadBySelf(Context context, String url, String apkName, String downloadTitle, OnProgressListener listener) {
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG,"请填写正确的地址");
            return;
        }
        mContext=context;
        onProgressListener = listener;
        try {
            Uri uri = Uri.parse("https://" + url);
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadObserver = new DownloadChangeObserver();
            // The observer is registered before the storage check, so when no external storage is
            // mounted the method returns with the observer registered and nothing enqueued.
            registerContentObserver();
            DownloadManager.Request apkRequest = new DownloadManager.Request(uri);
            //在系统下载管理界面中显示
            apkRequest.setVisibleInDownloadsUi(true);
            apkRequest.setTitle(downloadTitle);
            apkRequest.setMimeType("application/vnd.android.package-archive");
            apkRequest.setAllowedOverMetered(true);
            //不允许使用漫游网络
            apkRequest.setAllowedOverRoaming(false);
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){//如果大于最小兼容版本
                apkRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);//显示下载完成
            }
            //判断SD卡是否存在
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Log.i(TAG,"没有SD卡");
                return;
            }
            // The current time in milliseconds is appended to apkName, so each call writes a new
            // file under the storage root.
            downloadUpdateApkFilePath= Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+apkName+System.currentTimeMillis()+".apk";
            deleteFile(downloadUpdateApkFilePath);
            apkRequest.setDestinationUri(Uri.fromFile(new File(downloadUpdateApkFilePath)));
            // The id is kept on the singleton so the receiver and progress queries deal only with
            // this download; a later call replaces it.
            downloadId = downloadManager.enqueue(apkRequest);
            // A new receiver is registered on every call; each one unregisters itself once the
            // completion broadcast for the current id arrives.
            context.registerReceiver(new DownloadReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 使用OkHttp下载
    public void downloadByHttp(Context context, String apkUrl, String apkName, String downloadTitle, final OnProgressListener onProgressListener) {
        // Unlike downloadBySelf, the target is FOLDER_NAME under the storage root, with
        // downloadTitle as the file name.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            downloadUpdateApkFilePath= Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+FOLDER_NAME;
            //判断文件是否存在
            File file = new File(downloadUpdateApkFilePath+File.separator+downloadTitle+".apk");
            Log.e(TAG,"file path:"+downloadUpdateApkFilePath+"/"+downloadTitle+".apk");
            // An existing file of that name counts as finished: the listener gets 1.0 and
            // installation starts without downloading.
            if(file.isFile()){
                Log.e(TAG,"file is exist");
                onProgressListener.onProgress(1.0f);
                installNormal(context,file.getAbsolutePath());
                return;
            }
            OkHttpUtils
                    .get()
                    .url("https://"+apkUrl)
                    .build()
                    .execute(new FileCallBack(downloadUpdateApkFilePath, downloadTitle + ".apk") {
                        @Override
                        public void inProgress(float progress, long total, int id) {
                            super.inProgress(progress, total, id);
                            // The US locale keeps the decimal point a dot, so Float.valueOf can
                            // parse the text in any device locale. For example, 0.4567 becomes
                            // "0.46" and then 0.46f.
                            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                            String progr = df.format(progress);
                            // At most one update per 500 ms reaches the listener, measured from
                            // the time field, which starts at construction.
                            if(System.currentTimeMillis()-time>500){//修正一下，不然读取太快，回调太快
                                onProgressListener.onProgress(Float.valueOf(progr));
                                time=System.currentTimeMillis();
                            }


                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A failed request is only logged; the listener gets no call.
                            Log.e(TAG,"onError :" + e.getMessage());
                        }

                        @Override
                        public void onResponse(File response, int id) {
                            Log.e(TAG,"onResponse :" + response.getAbsolutePath());
                            onProgressListener.onProgress(1.0f);
                            installNormal(context,response.getAbsolutePath());
                        }
                    });
        } else {
            Log.e(TAG,"没有SD卡");
        }
    }

    private long time=System.currentTimeMillis();

    /*
     * 删除已存在的文件
     * @param filePath
     */
    private void deleteFile(String filePath) {
        // Deletes only regular files; missing paths and directories are left alone.
        File file = new File(filePath);
        if (file.isFile()) {
            file.delete();
        }
    }

    /*
     * 注册观察者监听系统下载进度
     */
    private void registerContentObserver() {
        if (downloadObserver != null&&!isRegister) {
            isRegister=true;
            // notifyForDescendants is true, so a change to any row under my_downloads triggers
            // onChange.
            mContext.getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, downloadObserver);
        }
    }

    /*
     * 取消注册观察者
     */
    private void unregisterContentObserver() {
        if (downloadObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(downloadObserver);
            isRegister = false;
            // Shutting down the executor also cancels the periodic polling task, because periodic
            // tasks do not continue after shutdown by default.
            scheduledExecutorService.shutdown();
        }
    }

    /*
     * 下载完成时接收此广播
     */
    public static class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast fires for every download on the device, so only the id stored on the
            // singleton is acted on; -1 is the default when the extra is missing.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != ourInstance.downloadId) {
                return;//别的下载完成
            }
            context.unregisterReceiver(this);
            if (!TextUtils.isEmpty(downloadUpdateApkFilePath)) {//下载完成后自动执行安装

                installNormal(context, downloadUpdateApkFilePath);
            }

        }
    }


    private class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver() {
            // Passing downLoadHandler makes onChange run on that handler's thread.
            super(downLoadHandler);
            scheduledExecutorService=Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onChange(boolean selfChange) {
            //每5秒查询一次下载进度, 只开一个定时任务
            if (progressTask == null || progressTask.isDone()) {
                progressTask = scheduledExecutorService.scheduleAtFixedRate(progressRunnable, 0, 5, TimeUnit.SECONDS);
            }
        }
    }
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture<?> progressTask;
    /**
     * 安装应用
     *
     * @param context
     * @param filePath
     */
    public static void installNormal(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// Android7.0及以上安装
            File file = new File(filePath);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//7.0以上要添加这个
            Uri uri = FileProvider.getUriForFile(context, "com.qm.cyxyz.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {// Android7.0以下安装
            intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * 定时器查询进度的Runnable
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private void updateProgress() {
        // Runs on the executor thread; the result is posted to downLoadHandler so the listener is
        // called on the handler's thread.
        int[] bytesAndStatus = getBytesAndStatus(downloadId);
        // arg1 carries bytes so far and arg2 the total; the status goes into obj as a boxed
        // Integer, which handleMessage does not read.
        downLoadHandler.sendMessage(downLoadHandler.obtainMessage(HANDLE_DOWNLOAD, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
    }

    private Handler downLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (onProgressListener == null) {
                return;
            }
            switch (msg.what) {
                case HANDLE_DOWNLOAD:
                    int arg1 = msg.arg1;
                    int arg2 = msg.arg2;
                    // -1 values mean the query found no row, and a zero or negative total means no
                    // usable size yet; both are skipped.
                    if (arg1 < 0 || arg2 <= 0) {
                        return;
                    }
                    // Exact equality of the float ratio marks completion, e.g. 10485760 of
                    // 10485760 bytes. The observer and polling then stop, and this last value is
                    // still reported.
                    if ((float) arg1 / arg2 == 1.0f) {//下载完成
                        unregisterContentObserver();
                    }
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    // For example, 5242880 of 10485760 bytes gives 0.5, formatted as "0.50" and
                    // passed on as 0.5f.
                    String progr = df.format((float) arg1 / arg2);
                    onProgressListener.onProgress(Float.valueOf(progr));
                    break;
            }
        }
    };

    /*
     * 通过query查询下载状态，包括已下载数据大小，总大小，下载状态
     * @param downloadId
     * @return
     */
    private int[] getBytesAndStatus(long downloadId) {
        // Returns -1 bytes, -1 total and status 0 when no row matches the id. Sizes are cast from
        // long to int, so values above Integer.MAX_VALUE do not fit.
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                //已经下载文件大小
                bytesAndStatus[0] = (int) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                //下载文件的总大小
                bytesAndStatus[1] = (int) cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                //下载状态
                bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bytesAndStatus;

    }

    public interface OnProgressListener {
        void onProgress(float currentPercent);
    }


    //判断设备是否安装某个应用
    public boolean checkIsInstall(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which maps to false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }
}
