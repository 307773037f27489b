/*
 * Returns the runtime class name only when the context is an Activity. An application or service
 * context gives "".
 */
package cn.com.chinatelecom.account.lib.base.entities;

import android.app.Activity;
import android.content.Context;

/**
 * The class name of the screen that asks for a login.
 */
public class UBInfo {

    public static String getTopClass(Context context) {
        return context instanceof Activity ? context.getClass().getName() : "";
    }
}
