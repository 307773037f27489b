/*
 * Registers a request for a cellular network with internet capability and keeps whether one is up
 * in a static flag. On each change it sends a local broadcast, so CanGetmobileReceiver can push
 * the value to the page. release does nothing until init has run, and it unregisters the callback
 * only once.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.support.v4.content.LocalBroadcastManager;

import cn.com.chinatelecom.account.lib.base.webview.WebViewHost;

/**
 * From API 21: asks for the cellular network, which the pages' number check needs, and tells the
 * page through CanGetmobileReceiver when it comes or goes. isCellularAvailable is what
 * getClientInitData sends.
 */
public class ClientInfoProvider {

    /**
     * Static and volatile because the connectivity callback writes it while other threads read it.
     * All instances share it, and it stays false until onAvailable first fires.
     */
    private static volatile boolean cellularAvailable;

    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;

    public void init(final Context context, Activity activity, WebViewHost webView) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                update(context, true);
            }

            @Override
            public void onLost(Network network) {
                update(context, false);
            }
        };
        // requestNetwork asks the system to bring up a matching cellular network rather than only
        // listening. The callback stays registered until release.
        manager.requestNetwork(request, callback);
    }

    private static void update(Context context, boolean available) {
        cellularAvailable = available;
        // The flag is set before the broadcast, so a receiver that reads isCellularAvailable sees
        // the new value.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CanGetmobileReceiver.ACTION));
    }

    public void release() {
        if (manager != null && callback != null) {
            manager.unregisterNetworkCallback(callback);
            // Cleared so that a second release does not unregister again.
            callback = null;
        }
    }

    /** Whether the cellular network is there for the number check. */
    public static boolean isCellularAvailable() {
        return cellularAvailable;
    }
}
