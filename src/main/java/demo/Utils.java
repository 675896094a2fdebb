/*
 * Static helpers for the game activity. They place a layout vertically from a position given on a
 * 720-pixel-wide design, convert between dp and px, and pick the first non-null key or value of a
 * map. They also save a bitmap as a PNG share image in a fixed folder on external storage and find
 * it again, and flatten a JSONObject into a string map. The display helpers read
 * Resources.getSystem(), so they use the whole screen's metrics rather than any window or parent
 * size.
 */
package demo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Utils {
    /*
    * viewPoisiton>=0 时表示与上边的距离（按720宽的设计稿换算），<0 时贴底
    * */
    public static void setViewPoistion(FrameLayout frameLayout, int viewPoisiton){
        ViewGroup.LayoutParams lp = null;
        ViewGroup.MarginLayoutParams mLayoutParams = null;
        lp = frameLayout.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            mLayoutParams = (ViewGroup.MarginLayoutParams) lp;
        } else {
            mLayoutParams = new ViewGroup.MarginLayoutParams(lp);
        }
        // Measuring with two zero specs (UNSPECIFIED) gives the view's wanted height, which the
        // bottom case needs before layout has run.
        frameLayout.measure(0, 0);
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels; // DisplayMetrics类
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        if (viewPoisiton>=0){
            // The math reduces to viewPoisiton * screenWidth / 720. For example, on a 1080x1920
            // screen factor is 1.5 and the design height is 1280, so 100 becomes (int)(1920 * 100
            // / 1280) = 150 pixels from the top.
            float factor = screenWidth/720f;
            float heightFactor = screenHeight/factor; // 表示设计稿的高度
            viewPoisiton = (int)(screenHeight*(viewPoisiton/heightFactor));
            mLayoutParams.setMargins(
                    0, // left 和父控件左边的距离 单位是像素
                    viewPoisiton, // top 和父控件上边的距离 单位是像素
                    0, // right 和父控件右边的距离 单位是像素
                    0 // bottom 和父控件底边的距离 单位是像素
            );
        }else{
            // A negative position pins the view's bottom to the screen bottom by making the top
            // margin screen height minus measured height, e.g. 1920 - 200 = 1720.
            int y =screenHeight-frameLayout.getMeasuredHeight();
            mLayoutParams.setMargins(
                    0, // left 和父控件左边的距离 单位是像素
                    y, // top 和父控件上边的距离 单位是像素
                    0, // right 和父控件右边的距离 单位是像素
                    0 // bottom 和父控件底边的距离 单位是像素
            );
        }
    }


    /*
     * viewPoisiton>=0 时表示与上边的距离（按720宽的设计稿换算），<0 时贴底
     * */
    public static void setViewPoistion(RelativeLayout relativeLayout, int viewPoisiton){
        ViewGroup.LayoutParams lp = null;
        ViewGroup.MarginLayoutParams mLayoutParams = null;
        lp = relativeLayout.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            mLayoutParams = (ViewGroup.MarginLayoutParams) lp;
        } else {
            mLayoutParams = new ViewGroup.MarginLayoutParams(lp);
        }
        relativeLayout.measure(0, 0);
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels; // DisplayMetrics类
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        if (viewPoisiton>=0){
            float factor = screenWidth/720f;
            float heightFactor = screenHeight/factor; // 表示设计稿的高度
            viewPoisiton = (int)(screenHeight*(viewPoisiton/heightFactor));
            mLayoutParams.setMargins(
                    0, // left 和父控件左边的距离 单位是像素
                    viewPoisiton, // top 和父控件上边的距离 单位是像素
                    0, // right 和父控件右边的距离 单位是像素
                    0 // bottom 和父控件底边的距离 单位是像素
            );
        }else{
            int y =screenHeight-relativeLayout.getMeasuredHeight();
            mLayoutParams.setMargins(
                    0, // left 和父控件左边的距离 单位是像素
                    y, // top 和父控件上边的距离 单位是像素
                    0, // right 和父控件右边的距离 单位是像素
                    0 // bottom 和父控件底边的距离 单位是像素
            );
        }
    }

    //根据手机的分辨率把dp转成px
    public static int dp2px(float dpVal) {
        // Truncates toward zero, e.g. 10 dp at density 2.75 gives 27 px.
        return (int) (dpVal * Resources.getSystem().getDisplayMetrics().density);
    }

    //根据手机的分辨率把px转成dp
    public static int px2dp(float pxVal) {
        return (int) (pxVal / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Returns the screen height in dp, truncated to a whole number though typed float, e.g. 2340
     * px at density 2.75 gives 850, and 1080 px of width gives 392 in getScreenWidth.
     */
    public static float getScreenHeight(){
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density);
    }

    public static float getScreenWidth(){
        //屏幕信息
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return (int) (dm.widthPixels / dm.density);
    }

    /**
     * Returns the first non-null key in the map's iteration order. An empty map gives null, and so
     * does a map whose only key is null.
     */
    public static String getKeyOrNull(Map<String,Object> map) {
        String str = null;
        for (Map.Entry<String,Object> entry: map.entrySet()) {
            str = entry.getKey();
            if (str != null) {
                break;
            }
        }

        return str;
    }

    /**
     * Returns the first non-null value in iteration order, or null when the map is empty or every
     * value is null.
     */
    public static Object getFirstOrNull(Map<String,Object> map) {
        Object obj = null;
        for (Map.Entry<String,Object> entry: map.entrySet()) {
            obj = entry.getValue();
            if (obj != null) {
                break;
            }
        }

        return obj;
    }

    /**
     * Returns the external storage root when it is mounted, otherwise an empty string.
     */
    public static String getSDCardPath() {
        File sdCardDir = null;
        boolean sdCardExist =Environment.getExternalStorageState() .equals(Environment.MEDIA_MOUNTED);                    //判断sd卡是否存在
        if (sdCardExist) {
            sdCardDir = Environment.getExternalStorageDirectory();
        }

        return sdCardDir == null ? "" : sdCardDir.toString();
    }

    /**
     * Points at the same file GetandSaveCurrentImage writes. Returns that path only if the file
     * exists, otherwise an empty string.
     */
    public static String getShareImagePath() {
        String filepath = "";

        String sdCardPath = getSDCardPath();
        String fileName = "redbagcar_share_3.png";
        filepath = sdCardPath + "/funcell123data/"+fileName;

        File file =new File(filepath);
        if(file.exists()){
            return filepath;
        } else {
            return "";
        }
    }

    /**
     * Writes the bitmap as PNG to the fixed share path, creating the folder and file as needed and
     * overwriting any earlier image. Returns that path on success, or null after any exception,
     * e.g. when storage is not writable.
     */
    public static String GetandSaveCurrentImage(Bitmap bitmapSrc)
    {
        String filepath = null;
        //将图片保存到SD卡的funcell123data目录下，命名为redbagcar_share_3.png
        String sdCardPath = getSDCardPath();
        String fileName = "redbagcar_share_3.png";
        filepath = sdCardPath + "/funcell123data/"+fileName;
        FileOutputStream fos = null;
        try
        {
            File dirFile =new File(sdCardPath+"/funcell123data/");
            Log.d("MainActivity", "saveToSystemGallery filepath: "+filepath);
            File file=new File(filepath);
            if(!dirFile.exists())
                dirFile.mkdirs();
            if(!file.exists())
                file.createNewFile();
            fos=new FileOutputStream(file);
            if(fos!=null)
            {
                // PNG is lossless, so the quality value 90 does not change the output.
                bitmapSrc.compress(Bitmap.CompressFormat.PNG,90, fos);
                fos.flush();
                fos.close();

                Log.d("MainActivity", "saveToSystemGallery success");

            }

        }catch(Exception e)
        {
            e.printStackTrace();
            filepath = null;
            Log.d("MainActivity", "saveToSystemGallery Exception: "+e);
        }finally
        {
            if(fos!=null)
            {
                try { fos.close(); } catch(Exception e) { e.printStackTrace(); }
            }
        }
        Log.d("MainActivity", "saveToSystemGallery return filepath: "+filepath);
        return filepath;
    }



    /**
     * Copies each top-level key with optString, so non-string values are stored as their text
     * form; an empty object gives an empty map.
     */
    public static HashMap<String,String> jsonToHashMap(JSONObject json)
    {
        HashMap<String,String> map = new HashMap<>();
        Iterator<String> iterator = json.keys();
        while(iterator.hasNext())
        {
            String key = iterator.next();
            String value = json.optString(key);
            map.put(key, value);
        }
        return map;
    }
}
