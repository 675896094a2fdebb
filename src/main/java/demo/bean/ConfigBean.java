/*
 * Pair of an ad slot code and the channel that picks which player loads it, never changed after
 * construction; toString feeds the config log line.
 */
package demo.bean;

/**
 * 广告配置：广告位code与渠道（gdt 广点通 / kwai 头条）
 */
public class ConfigBean {
    private String code;
    private String channel;

    public ConfigBean(String code, String channel) {
        this.code = code;
        this.channel = channel;
    }

    public String getCode() {
        return code;
    }

    public String getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        return "ConfigBean{code='" + code + "', channel='" + channel + "'}";
    }
}
