/*
 * Reads the orientation, the network state and the display metrics afresh on each call; only the
 * context is kept. Connectivity comes from the active network's capabilities, and the older
 * NetworkInfo is used when no capabilities are reported.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

/** The device's screen and network state, as analytics and layout read them. */
public class Device
{
    public enum OrientationState { portrait, landscape }

    public enum ConnectivityState { offline, wifi, cellular, other }

    private final Context context;

    public Device(Context context)
    {
        // Keeping the application context means a long-lived Device holds no Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public boolean isConnected()
    {
        // Every state but offline counts as connected, other included.
        return getConnectivityState() != ConnectivityState.offline;
    }

    public OrientationState getOrientationState()
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? OrientationState.landscape : OrientationState.portrait;
    }

    public ConnectivityState getConnectivityState()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager != null ? manager.getActiveNetwork() : null;
        NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
        if (capabilities == null) {
            // Some hosts report no capabilities; the older network info still tells the state.
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            if (info == null || !info.isConnected())
                return ConnectivityState.offline;
            // This mapping follows the capability path below, except that an ethernet link here
            // becomes other.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityState.wifi
                    : info.getType() == ConnectivityManager.TYPE_MOBILE ? ConnectivityState.cellular : ConnectivityState.other;
        }
        // A network without the internet capability counts as offline, even while it is attached.
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            return ConnectivityState.offline;
        // Ethernet is reported as wifi.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            return ConnectivityState.wifi;
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            return ConnectivityState.cellular;
        return ConnectivityState.other;
    }

    public float density()
    {
        // Pixels per dp: 2.0 means a 100 dp view is 200 px.
        return context.getResources().getDisplayMetrics().density;
    }

    /** The longer side of the screen, in pixels. */
    public int getScreenMajorSize()
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. 1080x2400 gives 2400 in either orientation.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
