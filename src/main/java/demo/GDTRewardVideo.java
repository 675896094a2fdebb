/*
 * Loads and shows rewarded video ads and reports each stage back to the game's JavaScript through
 * ConchJNI.RunJS. requestRewardVideoAd only preloads, while showRewardVideo shows a held ad or,
 * when none is held, loads one with loadType 1 so onADLoad shows it on arrival. The ad slot comes
 * from GameDef.videoConfigList at mIndex. On a load error in show mode, onError steps to the next
 * list entry, handing off to MainActivity.ttRewardVideo when that entry's channel differs from
 * GameDef.GDT_VIDEO_CHANNEL.
 */
package demo;

import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import layaair.game.browser.ConchJNI;

public class GDTRewardVideo implements RewardVideoADListener {
    public MainActivity activity;
    private RewardVideoAD rewardVideoAD;
    /**
     * Reset when an ad is shown and set by a click, so onADClose can report whether the viewer
     * clicked.
     */
    private boolean isClick = false;
    private int mIndex = 0;
    /**
     * 0 after a preload, 1 after a load meant to show; only mode 1 shows on load and moves down
     * the list on error.
     */
    private int loadType = 0;

    public GDTRewardVideo(MainActivity activity) {
        this.activity = activity;
    }

    public void requestRewardVideoAd(int index) {
        mIndex = index;
        rewardVideoAD = new RewardVideoAD(activity, GameDef.GDT_APPID, GameDef.videoConfigList.get(mIndex).getCode(), this);
        rewardVideoAD.loadAD();
        loadType = 0;
    }

    public void showRewardVideoAd() {
        Log.d("MainActivity", "广点通视频" + rewardVideoAD);
        if (rewardVideoAD != null) {
            if (!rewardVideoAD.hasShown()) {
                //true表示广告可用
                if (SystemClock.elapsedRealtime() < rewardVideoAD.getExpireTimestamp() - 1000) {
                    isClick = false;
                    rewardVideoAD.showAD();
                }else{
                    Log.e("MainActivity", "激励视频广告已过期，请再次请求广告后进行广告展示！");
                    rewardVideoAD = null;
                    showRewardVideo(mIndex);
                }
            }else{
                Log.e("MainActivity", "此条广告已经展示过，请再次请求广告后进行广告展示！");
                rewardVideoAD = null;
                showRewardVideo(mIndex);
            }
        } else {
            Log.e("MainActivity", "成功加载广告后再进行广告展示");
        }
    }

    public void showRewardVideo(int index) {
        mIndex = index;
        if (rewardVideoAD != null) {
            showRewardVideoAd();
        } else {
            Log.d("MainActivity", "showRewardVideo" + mIndex);
            rewardVideoAD = new RewardVideoAD(activity, GameDef.GDT_APPID, GameDef.videoConfigList.get(mIndex).getCode(), this);
            rewardVideoAD.loadAD();
            loadType = 1;
        }
    }

    @Override
    public void onADLoad() {
        Log.d("MainActivity", "预加载完成");
        if(loadType==1){
            showRewardVideo(mIndex);
        }
    }

    @Override
    public void onVideoCached() {

    }

    @Override
    public void onADShow() {
        Log.d("MainActivity", "rewardVideoAd show");
        ConchJNI.RunJS("showRewardedVideoAdBack('show')");
        Toast.makeText(activity, GameDef.videoConfigList.get(mIndex).getCode(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onADExpose() {

    }

    @Override
    public void onReward() {

    }

    @Override
    public void onADClick() {
        Log.d("MainActivity", "rewardVideoAd bar click");
        isClick = true;
    }

    @Override
    public void onVideoComplete() {
        Log.d("MainActivity", "rewardVideoAd complete");
        ConchJNI.RunJS("showRewardedVideoAdBack('complete')");
        //预加载保证一直有广告
        if(GameDef.videoConfigList.get(0).getChannel().equals(GameDef.GDT_VIDEO_CHANNEL)){
            requestRewardVideoAd(0);
        }else{
            MainActivity.ttRewardVideo.requestRewardVideoAd(0);
        }
    }

    @Override
    public void onADClose() {
        Log.d("MainActivity", "rewardVideoAd close");
        if (isClick) {
            ConchJNI.RunJS("showRewardedVideoAdBack('success&click')");
        } else {
            ConchJNI.RunJS("showRewardedVideoAdBack('success')");
        }
    }

    @Override
    public void onError(AdError adError) {
        Log.d("MainActivity", "rewardVideoAd error" + adError.getErrorMsg() + "~~~~~~~" + mIndex);
        rewardVideoAD = null;
        if(loadType==1){
            // With three entries, a failure at index 2 ends the chain and reports 'error' to the
            // game.
            if (mIndex == GameDef.videoConfigList.size() - 1) {
                ConchJNI.RunJS("showRewardedVideoAdBack('error')");
                Toast.makeText(activity, "暂时没有更多的视屏了", Toast.LENGTH_SHORT).show();
                return;
            }
            mIndex++;
            Log.d("MainActivity", GameDef.videoConfigList.get(mIndex).toString());
            if(GameDef.videoConfigList.get(mIndex).getChannel().equals(GameDef.GDT_VIDEO_CHANNEL)){
                showRewardVideo(mIndex);
            }else{
                MainActivity.ttRewardVideo.showRewardVideoAd(mIndex);
            }
        }

    }
}
