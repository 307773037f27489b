/*
 * A LoginCallback whose start page is the mini login page instead of the full one. It also reports
 * the window's pixel size once the window has been laid out.
 */
package cn.com.chinatelecom.account.lib.mini.host;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import cn.com.chinatelecom.account.lib.app.helper.AuthConfig;
import cn.com.chinatelecom.account.lib.app.utils.AuthActivityUtils;
import cn.com.chinatelecom.account.lib.base.manager.LoginCallback;
import cn.com.chinatelecom.account.lib.resource.ResourceManager;

/**
 * 迷你登录页的LoginCallback：初始页面取迷你页面，另提供迷你窗口的尺寸。
 */
public class MiniHost extends LoginCallback {
    private final Activity activity;

    public MiniHost(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public String getInitialUrl() {
        // Unlike the parent, it passes no activity and no logged-in or touch flags. The fourth
        // argument is an empty string, as in LoginCallback.
        return ResourceManager.buildMiniLoginUrl(AuthActivityUtils.getMiniLoginWay(activity),
                AuthConfig.getLoginMode(), "", AuthConfig.getExpiredToken(), AuthConfig.authStatus);
    }

    /**
     * 迷你页面内容区域的尺寸（像素），未完成布局时返回null
     */
    public Point getWindowSize() {
        View content = activity.getWindow().getDecorView();
        // A zero width or height means layout has not happened yet, for example during onCreate.
        // In that case callers get null instead of a 0x0 point.
        if (content.getWidth() <= 0 || content.getHeight() <= 0) {
            return null;
        }
        return new Point(content.getWidth(), content.getHeight());
    }
}
