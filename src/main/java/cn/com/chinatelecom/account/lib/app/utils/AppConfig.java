/*
 * Static helpers that read activity meta-data and app labels from PackageManager, and measure the
 * screen and bars in pixels. They also convert px to dp and hide the soft keyboard.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * An activity's meta-data, the app's name, screen and bar heights, px to dp, the keyboard.
 */
public class AppConfig {

    /** The meta-data value of the named activity, or null. */
    public static Object getMetaData(Context context, String className, String key) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the activity isn't declared; an activity with no
        // meta-data block gives null.
        ActivityInfo info = context.getPackageManager().getActivityInfo(
                new ComponentName(context, className), PackageManager.GET_META_DATA);
        return info.metaData == null ? null : info.metaData.get(key);
    }

    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (Exception e) {
            // Any failure, such as a package that isn't installed, gives "" instead of throwing.
            return "";
        }
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Height in pixels for the current orientation, as the display metrics report it.
        return metrics.heightPixels;
    }

    /** The status bar's height, read from the window's visible frame. */
    public static int getTopBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame's top edge, which is only meaningful once the window has been laid
        // out.
        return frame.top;
    }

    public static int getBottomBarHeight() {
        Resources res = Resources.getSystem();
        // Looks up the system dimension by name without checking whether a bar is shown; only a
        // missing resource gives 0.
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static float pxToDp(Context context, float px) {
        // E.g. 300 px at density 3.0 gives 100 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static void hideKeyboard(Context context) {
        // A focused view can only be found through an activity, so any other context does nothing.
        if (!(context instanceof Activity)) {
            return;
        }
        View view = ((Activity) context).getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused there is no window token to hide the keyboard from, so the call is
        // skipped.
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
