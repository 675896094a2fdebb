/*
 * Initializes the TT ad SDK with the application context and GameDef's app id, then hands out its
 * ad manager.
 */
package demo;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * 头条广告SDK初始化与TTAdManager获取
 */
public class TTAdManagerHolder {

    public static void init(Context context) {
        TTAdSdk.init(context.getApplicationContext(), GameDef.ttAppId);
    }

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }
}
