/*
 * Starts an activity named by class within the given context's package, adding extras when they
 * are given.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts an activity by class name from any context.
 */
public class ActivityLauncher {

    public static void launch(Context context, String className) {
        launch(context, className, null);
    }

    public static void launch(Context context, String className, Bundle bundle) {
        Intent intent = new Intent();
        // Resolved against the context's own package, so the class must belong to this app.
        intent.setClassName(context, className);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (!(context instanceof Activity)) {
            // Starting from a non-activity context, such as the application context, needs a new
            // task; without the flag startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
