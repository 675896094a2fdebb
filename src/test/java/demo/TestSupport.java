package demo;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public final class TestSupport {
    private TestSupport() {
    }

    /** How many lines the app logged under tag whose message is msg. */
    public static int logs(String tag, String msg) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                n++;
            }
        }
        return n;
    }

    /** The scripts the game received through the engine bridge, in order. */
    public static List<String> gameCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ConchJNI")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
