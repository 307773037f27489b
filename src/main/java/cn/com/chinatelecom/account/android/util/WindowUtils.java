/*
 * Sets an activity's requested orientation, and turns a transparent window with a translucent
 * status bar on or off.
 */
package cn.com.chinatelecom.account.android.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

/**
 * 窗口方向和透明设置
 */
public class WindowUtils {

    /**
     * @param orientation ActivityInfo.SCREEN_ORIENTATION_*，-1为不指定
     */
    public static void setOrientation(Activity activity, int orientation) {
        // -1 is SCREEN_ORIENTATION_UNSPECIFIED, which lets the system choose.
        activity.setRequestedOrientation(orientation);
    }

    /**
     * 透明窗口背景和状态栏，登录页面启动期间不遮挡下层界面
     */
    public static void setTranslucent(Activity activity, boolean translucent) {
        if (translucent) {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            // Turning translucency off clears only the status flag; the transparent background set
            // above stays.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
