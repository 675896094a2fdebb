// Stand-in for the TT ad SDK (an ad service, not rebuilt). No ad is fetched: an empty code id fails,
// any other "loads" an ad; the answers are posted to the main looper, never run inside the call.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdNative {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        if (TextUtils.isEmpty(adSlot.getCodeId())) {
            handler.post(() -> listener.onError(40004, "empty code id"));
            return;
        }
        handler.post(() -> listener.onRewardVideoAdLoad(new TTRewardVideoAd()));
        handler.post(listener::onRewardVideoCached);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoCached();

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }
}
