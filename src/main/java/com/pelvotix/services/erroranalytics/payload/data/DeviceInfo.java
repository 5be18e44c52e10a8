/*
 * Takes a one-time snapshot of OS, memory, locale and display facts at construction and renders it
 * as a JSON object for an error event. The constructor runs four independent collectors, each
 * catching and logging its own failure so the others still fill their fields; a failed collector
 * leaves its fields at 0 or null. The nested DisplayHelper supplies portrait-normalized screen
 * sizes and the static getScreenDensity supplies the dpi.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides information about the device.
 */
public class DeviceInfo implements IJSONSerializable{

    /**
     * Holds Runtime.maxMemory(), the most heap in bytes this VM will try to use, sent under the
     * physicalRamSize key.
     */
    private long physicalRamSize;
    /**
     * Holds MemoryInfo.availMem, the system's available memory in bytes at snapshot time, sent
     * under totalMemory.
     */
    private long totalMemory;
    private String manufacturer;
    private String model;
    private String osVersion;
    private String osName;
    /** Version in number format */
    private int apiLevel;
    private String locale;
    /**
     * Longer side first, e.g. a 1080-wide, 1920-tall display gives "1920x1080" in either
     * orientation.
     */
    private String screenResolution;
    /**
     * Truncated dpi from getScreenDensity; -1 if that lookup failed, 0 if updateScreenInfo threw
     * before reaching it.
     */
    private int screenDensity;

    /**
     * Initializes new DeviceInfo class. Everything from OS, memory, screen and language info is gathered upon initialization.
     * @param context Context needed for various OS calls in order to gather information
     */
    public DeviceInfo(Context context) {
        updateOSInfo();
        updateMemoryInfo(context);
        updateLocaleInfo();
        updateScreenInfo(context);
    }

    private void updateOSInfo() {

        try {
            osVersion = System.getProperty("os.version");
            osName = Build.VERSION.CODENAME;
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
            apiLevel = Build.VERSION.SDK_INT;
        }
        catch (Exception e) {
            Tools.logException(e, "updateOSInfo/1");
        }
    }

    private void updateMemoryInfo(Context context) {

        try {

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // A missing service gives a null here, the next call throws, and the catch leaves both
            // memory fields at 0.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            physicalRamSize = Runtime.getRuntime().maxMemory();
            totalMemory = mi.availMem;
        }
        catch (Exception e) {
            Tools.logException(e, "updateMemoryInfo/1");
        }
    }

    private void updateLocaleInfo() {

        try {
            locale = Locale.getDefault().toString();
        }
        catch (Exception e) {
            Tools.logException(e, "updateLocaleInfo/1");
        }
    }

    private void updateScreenInfo(Context context) {

        try {

            DisplayHelper helper = new DisplayHelper(context);
            // Math.max/min fix the order of the two sides, whatever order DisplayHelper stored
            // them in.
            screenResolution = String.format("%dx%d", Math.max(helper.mScreenWidth, helper.mScreenHeight), Math.min(helper.mScreenWidth, helper.mScreenHeight));
            screenDensity = (int)getScreenDensity(context);

        }
        catch (Exception e) {
            Tools.logException(e, "updateScreenInfo/1");
        }
    }

    /**
     * Returns the screen density of the device in dpi.
     * @param context Android context for gathering some data from context
     * @return the calculated screen density for device, or -1 on failure
     */
    public static float getScreenDensity(Context context){

        float density;

        try {
            // From API 14 the default display's densityDpi is read directly; older devices derive
            // it from the scale factor, e.g. 2.0 × 160 (DENSITY_DEFAULT) = 320 dpi.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                display.getMetrics(displayMetrics);
                density = displayMetrics.densityDpi;
            } else {
                density = context.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT;
            }

        } catch (Exception ex) {
            Tools.logException(ex, "getScreenDensity/1");
            density = -1;
        }
        return density;
    }

    /**
     * Helper class to get some measurement of the device's display.
     */
    public static class DisplayHelper {
        public int mScreenWidth = -1;
        public int mScreenHeight = -1;
        public int mScreenDpi = -1;
        /**
         * Full display size including system bars where the API allows it, otherwise the metrics
         * size; unlike mScreenWidth/Height these follow the current orientation.
         */
        public int absScreenWidth;
        public int absScreenHeight;
        public boolean mHasSoftKeys = false;

        public DisplayHelper(Context context){
            init(context);
        }

        private void init(Context context) {

            DisplayMetrics dm = new DisplayMetrics();

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(dm);
            mScreenDpi = dm.densityDpi ;

            // Normalizes to portrait so width holds the shorter side, e.g. landscape metrics
            // 1920x1080 become width 1080, height 1920.
            if(dm.heightPixels <= dm.widthPixels) {
                mScreenWidth = dm.heightPixels;
                mScreenHeight = dm.widthPixels;
            } else {
                mScreenWidth = dm.widthPixels;
                mScreenHeight = dm.heightPixels;
            }

            // Starting from the metrics size means that if neither reflective lookup below applies
            // or succeeds, hasSoftKeys reports false.
            absScreenWidth = mScreenWidth;
            absScreenHeight = mScreenHeight;

            // includes window decorations (statusbar bar/menu bar)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // API 14–16: getRawWidth/getRawHeight are looked up by reflection; any failure is
                // ignored and the fallback stays.
                try {
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    absScreenWidth = (Integer) mGetRawW.invoke(display);
                    absScreenHeight = (Integer) mGetRawH.invoke(display);
                } catch (Exception ex) {
                }
            }

            // includes window decorations (statusbar bar/menu bar), uses newest API
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // API 17+: getRealSize fills the Point with the full display size; failure is
                // ignored likewise.
                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", new Class[]{ Point.class }).invoke(display, realSize);
                    absScreenWidth = realSize.x;
                    absScreenHeight = realSize.y;
                } catch (Exception ex) {
                }
            }
        }

        public boolean hasSoftKeys(){
            // Uses min/max of the raw size because raw values follow the orientation while
            // mScreenWidth/Height are portrait-normalized; e.g. usable 1080x1794 against real
            // 1080x1920 gives 1794 < 1920, so true.
            return (mScreenWidth < Math.min(absScreenWidth, absScreenHeight) || mScreenHeight < Math.max(absScreenWidth, absScreenHeight));
        }
    }

    /**
     * org.json removes a key whose value is null, so string fields left unset by a failed
     * collector are omitted rather than sent as null; numeric fields are always present.
     */
    @Override
    public JSONObject toJSON() throws JSONException {

        JSONObject jsonObj = new JSONObject();

        jsonObj.put("physicalRamSize", physicalRamSize);
        jsonObj.put("totalMemory", totalMemory);
        jsonObj.put("manufacturer", manufacturer);
        jsonObj.put("model", model);
        jsonObj.put("osVersion", osVersion);
        // Always the constant "android"; the osName field filled from Build.VERSION.CODENAME is
        // not written.
        jsonObj.put("osName", "android");
        jsonObj.put("apiLevel", apiLevel);
        jsonObj.put("locale", locale);
        jsonObj.put("screenResolution", screenResolution);
        jsonObj.put("screenDensity", screenDensity);

        return jsonObj;
    }
}
