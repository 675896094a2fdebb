// Small working replacement for the okhttputils download helper, which no registry serves, on okhttp3:
// OkHttpUtils.get().url(u).build().execute(callback) fetches u; the callback's methods run on the main thread.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Enqueues a GET on one lazily created client; network failures and non-success statuses go to the
 * callback's error path, and successful bodies go to its save method.
 */
public class OkHttpUtils {
    private static OkHttpClient client;

    public static RequestCall get() {
        return new RequestCall();
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public static class RequestCall {
        private String url;

        public RequestCall url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return this;
        }

        public void execute(final FileCallBack callback) {
            getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.postError(call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        if (!r.isSuccessful()) {
                            throw new IOException("HTTP " + r.code() + " for " + url);
                        }
                        callback.save(r.body());
                    } catch (IOException e) {
                        callback.postError(call, e);
                    }
                }
            });
        }
    }
}
