/*
 * Tests Utils helpers: placing a view by its top margin from a design position or at the bottom of
 * the screen, dp/px and screen-size conversions under a fixed xhdpi display, first-entry lookups
 * in a map, JSON-to-string-map conversion, and saving a bitmap as the share PNG on external
 * storage.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Reads the margin that setViewPoistion sets; the cast covers both FrameLayout and
     * RelativeLayout params.
     */
    private static int topMargin(ViewGroup view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }

    @Test
    public void setViewPoistionScalesFromTheDesignOrSticksToTheBottom() {
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        FrameLayout frameParent = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        frame.setMinimumHeight(40);
        frameParent.addView(frame, new FrameLayout.LayoutParams(100, 40));
        RelativeLayout relativeParent = new RelativeLayout(RuntimeEnvironment.getApplication());
        RelativeLayout relative = new RelativeLayout(RuntimeEnvironment.getApplication());
        relative.setMinimumHeight(30);
        relativeParent.addView(relative, new RelativeLayout.LayoutParams(100, 30));

        // A design position scales with screen width as position times width over 720: 360 gives
        // half the width and 180 a quarter, within one pixel of rounding.
        Utils.setViewPoistion(frame, 360);
        Utils.setViewPoistion(relative, 180);
        assertEquals(screen.widthPixels / 2f, topMargin(frame), 1);
        assertEquals(screen.widthPixels / 4f, topMargin(relative), 1);

        // Position -1 pins the view to the bottom: screen height minus the view's height, 40 and
        // 30 here.
        Utils.setViewPoistion(frame, -1);
        Utils.setViewPoistion(relative, -1);
        assertEquals(screen.heightPixels - 40, topMargin(frame));
        assertEquals(screen.heightPixels - 30, topMargin(relative));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void conversionsFollowTheDisplayDensity() {
        // xhdpi has density 2: 10 dp becomes 20 px, 30 px becomes 15 dp, and the screen measures
        // 360 by 640 dp.
        assertEquals(20, Utils.dp2px(10));
        assertEquals(15, Utils.px2dp(30));
        assertEquals(360f, Utils.getScreenWidth(), 0f);
        assertEquals(640f, Utils.getScreenHeight(), 0f);
    }

    @Test
    public void mapAndJsonHelpers() throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        // An empty map gives null from both helpers.
        assertNull(Utils.getKeyOrNull(map));
        assertNull(Utils.getFirstOrNull(map));
        // The entry with null key and value, inserted first, is passed over, so both helpers
        // return "gold" and 5.
        map.put(null, null);
        map.put("gold", 5);
        map.put("gem", 7);
        assertEquals("gold", Utils.getKeyOrNull(map));
        assertEquals(5, Utils.getFirstOrNull(map));

        HashMap<String, String> expected = new HashMap<>();
        expected.put("level", "3");
        expected.put("name", "tom");
        expected.put("vip", "true");
        // Every value becomes a string: 3 gives "3" and true gives "true".
        assertEquals(expected, Utils.jsonToHashMap(new JSONObject("{\"level\":3,\"name\":\"tom\",\"vip\":true}")));
    }

    @Test
    public void shareImageIsSavedAsPngAndFoundAgain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Before anything is saved, the share path is empty.
        assertEquals("", Utils.getShareImagePath());

        // An 8 by 6 bitmap is saved as funcell123data/redbagcar_share_3.png under external
        // storage, decodes back at width 8, and is then found by getShareImagePath.
        String path = Utils.GetandSaveCurrentImage(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "funcell123data/redbagcar_share_3.png").getPath(), path);
        assertEquals(8, BitmapFactory.decodeFile(path).getWidth());
        assertEquals(path, Utils.getShareImagePath());
    }
}
