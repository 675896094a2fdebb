// Stand-in for the game engine's Java bridge (not part of this project, not rebuilt):
// instead of running the script in the web game, it logs it under the tag "ConchJNI".
package layaair.game.browser;

import android.util.Log;

public class ConchJNI {
    public static void RunJS(String script) {
        Log.i("ConchJNI", script);
    }
}
