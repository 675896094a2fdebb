/*
 * Drives one rewarded-video ad slot from the ad SDK and reports each stage to the game's script
 * layer through ConchJNI.RunJS calls of showRewardedVideoAdBack. A loaded ad is either kept in
 * mTTRewardVideoAd for later or played at once, depending on loadType. mIndex points into
 * GameDef.videoConfigList. When a load or playback fails during a show, showNextVideo moves to the
 * next entry and hands it to MainActivity.gdtRewardVideo or back to this class, so the list works
 * as an ordered fallback chain. After a finished video, the next ad is preloaded from entry 0.
 */
package demo;

import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import layaair.game.browser.ConchJNI;

public class TTRewardVideo {

    /**
     * Static, so the outcome is shared by every instance. The verify and skip callbacks set it,
     * and onAdClose reports it and resets it to "error".
     */
    private static String rewardResult = "error";
    private boolean isClick = false;
    public MainActivity activity;
    private TTAdNative mTTAdNative;

    private int mIndex;
    /**
     * Ad ready to be shown, or null when none is ready. It is cleared on load error, completion
     * and playback error, so the next show loads afresh.
     */
    private TTRewardVideoAd mTTRewardVideoAd;


    public TTRewardVideo(MainActivity activity){
        this.activity = activity;
        mTTAdNative = TTAdManagerHolder.get().createAdNative(activity.getApplicationContext());
    }

    /**
     * Loads in preload mode. On success the ad is only stored; on failure nothing falls back and
     * nothing is reported to the script.
     */
    public void requestRewardVideoAd(int index) {
        mIndex = index;
        // 0-预加载
        loadType = 0;
        loadVideo();
    }


   // 0预加载 1广告加载完成自动播放
    private int loadType = 0;

    private AdSlot buildAdSlot(int index){
        Log.d("MainActivity", GameDef.videoConfigList.get(index).toString());
        AdSlot adSlot = new AdSlot.Builder().setCodeId(GameDef.videoConfigList.get(index).getCode()).setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                // 用户ID
                .setUserID("")
                // 竖屏
                .setOrientation(1)
                .build();
        return adSlot;
    }

    /**
     * Advances to the following config entry and routes it by its channel: GDT_VIDEO_CHANNEL
     * entries go to the gdtRewardVideo handler, and any other channel is shown here. Both callers
     * first check that mIndex is not the last entry.
     */
    private void showNextVideo(){
        mIndex++;
       if(GameDef.videoConfigList.get(mIndex).getChannel().equals(GameDef.GDT_VIDEO_CHANNEL)){
            MainActivity.gdtRewardVideo.showRewardVideo(mIndex);
        }else{
            showRewardVideoAd(mIndex);
        }
    }

    // 直接加载视频
    private void loadVideo(){
        AdSlot adSlot = buildAdSlot(mIndex);
        //请求广告，对请求回调的广告作渲染处理
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            // A failed load only moves on in show mode. At the last entry the script gets 'error'
            // and the user sees a toast; otherwise the next entry is tried. For example, with
            // three entries a failure at index 1 moves to index 2, and a failure there ends the
            // chain.
            @Override
            public void onError(int code, String message) {
                Log.d("MainActivity", "load rewardVideoAd video error "+message+"   code: "+code);
                mTTRewardVideoAd = null;
                if(loadType == 1){
                    if (mIndex >= GameDef.videoConfigList.size() - 1) {
                        ConchJNI.RunJS("showRewardedVideoAdBack('error')");
                        Toast.makeText(activity, "暂时没有更多的视屏了", Toast.LENGTH_SHORT).show();
                    } else {
                        showNextVideo();
                    }
                }
            }

            @Override
            public void onRewardVideoCached() {
                Log.d("MainActivity", "rewardVideoAd video cached");
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                mTTRewardVideoAd = ad;

                mTTRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Toast.makeText(activity, GameDef.videoConfigList.get(mIndex).getCode(), Toast.LENGTH_LONG).show();
                        Log.d("MainActivity", "rewardVideoAd show");
                        ConchJNI.RunJS("showRewardedVideoAdBack('show')");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d("MainActivity", "rewardVideoAd bar click");
                        isClick = true;
                    }

                    @Override
                    public void onAdClose() {
                        // The script first gets the raw result (success, skip or error). When the
                        // reward was verified, a second call follows: 'success&click' if the bar
                        // was tapped, 'success' if not. For example, verified and clicked gives
                        // 'success' and then 'success&click'.
                        Log.d("MainActivity", "rewardVideoAd close rewardCode: "+rewardResult+"|isClick:"+isClick);
                        String js = String.format("showRewardedVideoAdBack('%s')", rewardResult);
                        ConchJNI.RunJS(js);
                        if(isClick && "success".equals(rewardResult)){
                            js = "showRewardedVideoAdBack('success&click')";
                            ConchJNI.RunJS(js);
                        }else if("success".equals(rewardResult)){
                            js = "showRewardedVideoAdBack('success')";
                            ConchJNI.RunJS(js);
                        }
                        rewardResult = "error";
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d("MainActivity", "rewardVideoAd complete");
                        String js = "showRewardedVideoAdBack('complete')";
                        ConchJNI.RunJS(js);
                        // Clears the played ad and preloads index 0 again: through this class when
                        // the first entry's channel equals GDT_KWAI_CHANNEL, otherwise through the
                        // gdtRewardVideo handler.
                        mTTRewardVideoAd = null;
                        if(GameDef.videoConfigList.get(0).getChannel().equals(GameDef.GDT_KWAI_CHANNEL)){
                            requestRewardVideoAd(0);
                        }else{
                            MainActivity.gdtRewardVideo.requestRewardVideoAd(0);
                        }
                    }

                    public void onVideoError() {
                        Log.d("MainActivity", "rewardVideoAd error");
                        mTTRewardVideoAd = null;
                        // Unlike the load-error path, this falls back whatever loadType is.
                        if (mIndex == GameDef.videoConfigList.size() - 1) {
                            String js = "showRewardedVideoAdBack('error')";
                            ConchJNI.RunJS(js);
                            Toast.makeText(activity, "激励视频广告播放出错", Toast.LENGTH_SHORT).show();
                        }else{
                            showNextVideo();
                        }
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        rewardResult = rewardVerify ? "success" : "error";
                        Log.d("MainActivity", "verify:" + rewardVerify + " amount:" + rewardAmount +
                                " name:" + rewardName);
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.d("MainActivity", "rewardVideoAd has onSkippedVideo");
                        rewardResult = "skip";
                    }
                });

                if(loadType == 0){
                    Log.d("MainActivity", "预加载成功");
                }else if(loadType == 1){
                    mTTRewardVideoAd.showRewardVideoAd(activity);
                }
            }
        });
    }

    /**
     * Entry point for showing. It resets the click flag and records index so fallbacks continue
     * from it. A cached ad is played whatever entry it was preloaded from; otherwise a load in
     * show mode starts, which plays on success or walks the fallback chain on failure.
     */
    public void showRewardVideoAd(int index) {
        Log.d("MainActivity", "头条视频");
        isClick = false;
        mIndex = index;
        if (mTTRewardVideoAd != null) {
            //在获取到广告后展示
            mTTRewardVideoAd.showRewardVideoAd(activity);
        } else {
            //请求广告，调用激励视屏加载接口
            loadType = 1;
            loadVideo();
        }
    }

}
