/*
 * Initialises the CtAuth singleton once per process in Application.onCreate, before any activity
 * calls CtAuth.getInstance().
 */
package cn.com.chinatelecom.account.android;

import android.app.Application;

import cn.com.chinatelecom.account.lib.auth.CtAuth;

/**
 * Manages initialization of CtAuth SDK
 *
 */
public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CtAuth.getInstance().init(this, "YOUR_APP_ID", "YOUR_APP_SECRET");
    }
}
