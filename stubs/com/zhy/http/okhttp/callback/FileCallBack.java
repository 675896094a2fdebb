// Small working replacement for the okhttputils download helper, which no registry serves:
// streams a response body into destFileDir/destFileName, reporting progress, then the file, on the main thread.
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.ResponseBody;

public abstract class FileCallBack {
    private static final int ID = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    public void inProgress(float progress, long total, int id) {
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(File response, int id);

    public void postError(final Call call, final Exception e) {
        mainHandler.post(() -> onError(call, e, ID));
    }

    // Writes into a .tmp file first, so that a broken download never stands under the final name.
    public void save(ResponseBody body) throws IOException {
        File dir = new File(destFileDir);
        dir.mkdirs();
        File part = new File(dir, destFileName + ".tmp");
        final long total = body.contentLength();
        long sum = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sum += len;
                final float progress = total > 0 ? (float) sum / total : 0f;
                mainHandler.post(() -> inProgress(progress, total, ID));
            }
        }
        final File file = new File(dir, destFileName);
        if (!part.renameTo(file)) {
            throw new IOException("cannot move " + part + " to " + file);
        }
        mainHandler.post(() -> onResponse(file, ID));
    }
}
