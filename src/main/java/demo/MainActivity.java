/*
 * Starts the game shell: loads the ad list from a JSON asset into GameDef, initializes the TT ad
 * SDK and creates one reward-video player per channel, then starts MPSDK. When MPSDK reports
 * completion, the first listed ad is preloaded by the player its channel names. Permission results
 * are passed on to MpsdkNativeUtils, which completes its initialization from them.
 */
package demo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.talretia.game.mpsdk.utils.MpsdkNativeUtils;
import com.talretia.game.mpsdk.utils.OnInitCallbackListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import demo.bean.ConfigBean;

public class MainActivity extends Activity {
    private static final String VIDEO_CONFIG = "video_config.json";
    /**
     * Shared with the players and the tests; reassigned in every onCreate, so they hold the
     * players of the latest activity.
     */
    public static GDTRewardVideo gdtRewardVideo;
    public static TTRewardVideo ttRewardVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before MPSDK starts because the completion callback reads entry 0 of this list.
        GameDef.videoConfigList = readVideoConfig();
        TTAdManagerHolder.init(this);
        gdtRewardVideo = new GDTRewardVideo(this);
        ttRewardVideo = new TTRewardVideo(this);
        MpsdkNativeUtils.initMPSDK(this, GameDef.gameId, new OnInitCallbackListener() {
            @Override
            public void complete() {
                //预加载第一条广告
                if (GameDef.videoConfigList.get(0).getChannel().equals(GameDef.GDT_VIDEO_CHANNEL)) {
                    gdtRewardVideo.requestRewardVideoAd(0);
                } else {
                    ttRewardVideo.requestRewardVideoAd(0);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MpsdkNativeUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 读取assets中的广告配置列表
    private List<ConfigBean> readVideoConfig() {
        List<ConfigBean> list = new ArrayList<>();
        try (InputStream in = getAssets().open(VIDEO_CONFIG)) {
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            JSONArray array = new JSONArray(new String(buffer, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // A missing code or channel throws; the catch keeps the entries parsed so far, for
                // example two of three.
                list.add(new ConfigBean(item.getString("code"), item.getString("channel")));
            }
        } catch (Exception e) {
            Log.e("MainActivity", "广告配置读取失败", e);
        }
        Log.d("MainActivity", "广告配置:" + list);
        return list;
    }
}
