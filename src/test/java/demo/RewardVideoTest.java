/*
 * Drives the GDT and TT reward-video players that MainActivity creates, against an ad list each
 * test sets, and checks the toasts, log lines and game callbacks they produce. It covers showing a
 * preloaded ad, loading one on demand, reloading a shown or expired ad, falling back along the
 * list across both players when loads fail, and TT's skip and unverified-reward reports.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import demo.bean.ConfigBean;

/** The players as the game reaches them, through MainActivity; the game hears back through ConchJNI. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    /**
     * Toast text shown when the list has no further entry to try.
     */
    private static final String NO_MORE = "暂时没有更多的视屏了";

    @Before
    public void start() {
        // the permission dialog stays open, so nothing is preloaded before a test sets its ad list
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Takes flat code/channel pairs: ("G0", "gdt", "T1", "kwai") gives two ConfigBeans, and an odd
     * trailing element is dropped by the integer division.
     */
    private static void adList(String... codeAndChannel) {
        ConfigBean[] list = new ConfigBean[codeAndChannel.length / 2];
        for (int i = 0; i < list.length; i++) {
            list[i] = new ConfigBean(codeAndChannel[2 * i], codeAndChannel[2 * i + 1]);
        }
        GameDef.videoConfigList = Arrays.asList(list);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gdtShowsAPreloadedAdReportsTheClickAndPreloadsEntryZeroAgain() {
        adList("G0", "gdt", "T1", "kwai", "G2", "gdt");
        MainActivity.gdtRewardVideo.requestRewardVideoAd(2);
        idle();
        // Loading alone logs one preload completion but sends the game nothing.
        assertEquals(1, TestSupport.logs("MainActivity", "预加载完成"));
        assertEquals(0, TestSupport.gameCalls().size());

        MainActivity.gdtRewardVideo.showRewardVideo(2);
        // Runs only the next posted task, so the click is reported while the ad is up; idle then
        // drains the rest.
        shadowOf(Looper.getMainLooper()).runOneTask();
        MainActivity.gdtRewardVideo.onADClick();
        idle();
        // The toast carries the code of the ad that was shown.
        assertEquals("G2", ShadowToast.getTextOfLatestToast());
        // The click turns the final report into 'success&click'.
        assertEquals(Arrays.asList("showRewardedVideoAdBack('show')", "showRewardedVideoAdBack('complete')",
                "showRewardedVideoAdBack('success&click')"), TestSupport.gameCalls());
        // After the show, entry 0 is preloaded again, which gives the second completion line.
        assertEquals(2, TestSupport.logs("MainActivity", "预加载完成"));
    }

    @Test
    public void gdtLoadsWhatIsNotLoadedAndReloadsAShownOrExpiredAd() {
        adList("T0", "kwai", "G1", "gdt", "G2", "gdt");
        // Entry 1 was never loaded, so showing it loads it first.
        MainActivity.gdtRewardVideo.showRewardVideo(1);
        idle();
        assertEquals("G1", ShadowToast.getTextOfLatestToast());
        // entry 0 is TT's: TT preloads it, and GDT still holds the ad it has shown
        assertEquals(1, TestSupport.logs("MainActivity", "预加载成功"));

        MainActivity.gdtRewardVideo.showRewardVideo(2);
        idle();
        // The ad held for entry 2 was already shown, so the player logs that and loads entry 2
        // again before showing it.
        assertEquals(1, TestSupport.logs("MainActivity", "此条广告已经展示过，请再次请求广告后进行广告展示！"));
        assertEquals("G2", ShadowToast.getTextOfLatestToast());

        MainActivity.gdtRewardVideo.requestRewardVideoAd(1);
        idle();
        // An hour later the ad loaded for entry 1 has expired, so the show logs the expiry and
        // reloads.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        MainActivity.gdtRewardVideo.showRewardVideo(1);
        idle();
        assertEquals(1, TestSupport.logs("MainActivity", "激励视频广告已过期，请再次请求广告后进行广告展示！"));
        assertEquals("G1", ShadowToast.getTextOfLatestToast());
        // Three shows with three game calls each make nine, the last being 'success'.
        assertEquals(9, TestSupport.gameCalls().size());
        assertEquals("showRewardedVideoAdBack('success')", TestSupport.gameCalls().get(8));
    }

    @Test
    public void failedLoadsFallBackAlongTheListAcrossBothPlayersUntilTheLastEntry() {
        // Empty codes fail to load, so a show at entry 0 walks 0 (gdt), 1 (kwai), 2 (gdt) across
        // both players until G2 loads.
        adList("", "gdt", "", "kwai", "G2", "gdt", "", "kwai");
        MainActivity.gdtRewardVideo.showRewardVideo(0);
        idle();
        assertEquals("G2", ShadowToast.getTextOfLatestToast());
        // after complete the failed preload of entry 0 tries nothing further
        assertEquals(Arrays.asList("showRewardedVideoAdBack('show')", "showRewardedVideoAdBack('complete')",
                "showRewardedVideoAdBack('success')"), TestSupport.gameCalls());

        // Clearing the log restarts the game-call list for the second part.
        ShadowLog.clear();
        // Entry 3 is the last and fails, so either player toasts NO_MORE and reports 'error'.
        MainActivity.ttRewardVideo.showRewardVideoAd(3);
        idle();
        assertEquals(NO_MORE, ShadowToast.getTextOfLatestToast());
        MainActivity.gdtRewardVideo.showRewardVideo(3);
        idle();
        assertEquals(NO_MORE, ShadowToast.getTextOfLatestToast());
        // Three toasts: G2, then NO_MORE from each player.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(Arrays.asList("showRewardedVideoAdBack('error')", "showRewardedVideoAdBack('error')"),
                TestSupport.gameCalls());
    }

    @Test
    public void ttShowsAPreloadedAdHandsOnTheRewardAndPreloadsEntryZeroByItsChannel() {
        adList("G0", "gdt", "T1", "kwai", "G2", "gdt");
        MainActivity.ttRewardVideo.requestRewardVideoAd(1);
        idle();
        // The TT player logs this line when a load succeeds.
        assertEquals(1, TestSupport.logs("MainActivity", "预加载成功"));

        MainActivity.ttRewardVideo.showRewardVideoAd(1);
        idle();
        assertEquals("T1", ShadowToast.getTextOfLatestToast());
        // One TT view reports 'success' twice after 'complete'.
        assertEquals(Arrays.asList("showRewardedVideoAdBack('show')", "showRewardedVideoAdBack('complete')",
                "showRewardedVideoAdBack('success')", "showRewardedVideoAdBack('success')"), TestSupport.gameCalls());
        // Entry 0 is gdt, so the GDT player, which logs this line, does the follow-up preload.
        assertEquals(1, TestSupport.logs("MainActivity", "预加载完成"));
    }

    @Test
    public void ttReportsASkippedOrUnverifiedVideoWithoutSuccess() throws Exception {
        adList("T0", "kwai");
        MainActivity.ttRewardVideo.requestRewardVideoAd(0);
        idle();
        // the user's choices during the video, as the TT SDK reports them to the loaded ad's listener
        Field ad = TTRewardVideo.class.getDeclaredField("mTTRewardVideoAd");
        Field listener = TTRewardVideoAd.class.getDeclaredField("listener");
        ad.setAccessible(true);
        listener.setAccessible(true);
        TTRewardVideoAd.RewardAdInteractionListener video =
                (TTRewardVideoAd.RewardAdInteractionListener) listener.get(ad.get(MainActivity.ttRewardVideo));
        video.onSkippedVideo();
        video.onAdClose();
        video.onRewardVerify(false, 0, "reward");
        video.onAdVideoBarClick();
        video.onAdClose();
        // A skip and an unverified reward give only 'skip' and 'error', never 'success'.
        assertEquals(Arrays.asList("showRewardedVideoAdBack('skip')", "showRewardedVideoAdBack('error')"),
                TestSupport.gameCalls());
    }
}
