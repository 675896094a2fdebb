// Stand-in for the GDT ad SDK (an ad service, not rebuilt). No ad is fetched: loadAD() fails for an
// empty position id and otherwise "loads" an ad valid for 30 minutes; showAD() plays the callbacks of
// a watched video. Every callback is posted to the main looper, never run inside the call.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
    private static final long VALID_MILLIS = 30 * 60 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String posId;
    private final RewardVideoADListener listener;
    private long expireTimestamp;
    private boolean shown;

    public RewardVideoAD(Context context, String appId, String posId, RewardVideoADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAD() {
        if (TextUtils.isEmpty(posId)) {
            handler.post(() -> listener.onError(new AdError("empty position id")));
            return;
        }
        handler.post(() -> {
            expireTimestamp = SystemClock.elapsedRealtime() + VALID_MILLIS;
            listener.onADLoad();
        });
        handler.post(listener::onVideoCached);
    }

    public void showAD() {
        shown = true;
        handler.post(listener::onADShow);
        handler.post(listener::onADExpose);
        handler.post(listener::onReward);
        handler.post(listener::onVideoComplete);
        handler.post(listener::onADClose);
    }

    public boolean hasShown() {
        return shown;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }
}
