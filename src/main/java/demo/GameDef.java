/*
 * Static settings shared by the ad and game code: ad app and slot ids, channel tags compared with
 * each config entry's channel, and the ordered video config list whose order sets the ad fallback
 * sequence.
 */
package demo;

import demo.bean.ConfigBean;
import demo.bean.GameBean;

import java.util.List;

public class GameDef {
    public static final int EVENT_OutGame_Show_NoAd = 0x5e0;
    public static String GDT_APPID = "YOUR_GDT_APP_ID";
    public static String GDT_KWAI_CHANNEL = "kwai";
    public static String GDT_VIDEO_CHANNEL = "gdt";
    public static List<GameBean> GameData; // 游戏配置
    public static List<ConfigBean> videoConfigList; //广告配置列表
    public static String openid;
    public static int playCount = 12;
    public static String ttAppId = "YOUR_TT_APP_ID";
    public static String splashVideoId = "YOUR_SPLASH_VIDEO_ID";
    public static String gameId = "YOUR_GAME_ID";
    public static String hotUrl = "https://cdn.game-updates.example/androidcache/update/index.js";
}
