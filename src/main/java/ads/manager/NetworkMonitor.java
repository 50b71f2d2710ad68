/*
 * Turns Android connectivity broadcasts into config reloads. register attaches one receiver to the
 * Application, and each broadcast that arrives while an active network is connected calls
 * refreshConfigIfNeeded on the AdConfigManager passed to setListener. Until a listener is set,
 * broadcasts are ignored.
 */
package ads.manager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

// Tells the AdConfigManager when connectivity comes back, so that it can load its config
public class NetworkMonitor {
    private static final NetworkMonitor instance = new NetworkMonitor();

    private AdConfigManager listener = null;

    public static NetworkMonitor getInstance() {
        return instance;
    }

    private NetworkMonitor() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline, and so
        // does a network that exists but is not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void register(Application application) {
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listener != null && isNetworkAvailable(context)) {
                    Log.d("QTAD", "Network Available");
                    listener.refreshConfigIfNeeded();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setListener(AdConfigManager listener) {
        this.listener = listener;
    }
}
