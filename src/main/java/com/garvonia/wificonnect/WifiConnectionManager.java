/*
 * Wraps WifiManager and ConnectivityManager to check the current Wi-Fi SSID, request a connection
 * to a named SSID, and optionally bind the whole process to the network that request brings up. A
 * static flag, shared by all instances, decides whether the request's callback binds.
 * checkBoundNetworkConnectivity later drops that binding once the system stops reporting
 * capabilities for the bound network. Connection outcomes reach the caller only through the
 * listener, from the system callback.
 */
package com.garvonia.wificonnect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

public class WifiConnectionManager {

    /**
     * Static, so one setting covers every instance; it is read when onAvailable fires, not when
     * the request is made.
     */
    private static boolean bindingEnabled;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;

    public interface ConnectionStateChangedListener {
        void onConnectionEstablished();
        /**
         * e is message text; the only one sent here is "Network <ssid> is unavailable".
         */
        void onConnectionError(String e);
    }

    public WifiConnectionManager(Context context) {
        wifiManager = context.getSystemService(WifiManager.class);
        connectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    /** When enabled, the network that connectToAvailableSSID establishes is bound to the process. */
    public static void setBindingEnabled(boolean enabled) {
        bindingEnabled = enabled;
    }

    public boolean isConnectedToSSID(String ssid) {
        // Android reports the current SSID between double quotes.
        return ("\"" + ssid + "\"").equals(wifiManager.getConnectionInfo().getSSID());
    }

    public void connectToAvailableSSID(String ssid, ConnectionStateChangedListener listener) {
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(ssid).build())
                .build();
        // The callback stays registered, so a later network matching the request may trigger
        // onAvailable again, rebinding and notifying the listener again.
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (bindingEnabled) {
                    connectivityManager.bindProcessToNetwork(network);
                }
                listener.onConnectionEstablished();
            }

            @Override
            public void onUnavailable() {
                listener.onConnectionError("Network " + ssid + " is unavailable");
            }
        });
    }

    /** Releases the process binding when the system no longer knows the bound network. */
    public void checkBoundNetworkConnectivity() {
        Network bound = connectivityManager.getBoundNetworkForProcess();
        // Null capabilities mean the system no longer knows the bound network; binding to null
        // restores default routing.
        if (bound != null && connectivityManager.getNetworkCapabilities(bound) == null) {
            connectivityManager.bindProcessToNetwork(null);
        }
    }
}
