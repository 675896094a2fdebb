package demo.bean;

/**
 * 游戏配置项（GameDef.GameData）
 */
public class GameBean {
}
