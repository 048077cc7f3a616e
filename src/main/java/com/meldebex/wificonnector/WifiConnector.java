package com.meldebex.wificonnector;

import android.content.pm.PackageManager;

import com.garvonia.wificonnect.WifiConnectionManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class WifiConnector extends CordovaPlugin {

    private static final String TAG = "WifiConnector";
    private static final int LOCATION_OK = 0;
    private static final int PERMISSION_DENIED_ERROR = 20;
    private JSONArray ssidData;
    private WifiConnectionManager manager;
    private CallbackContext callbackContext;


    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @see CordovaPlugin#initialize(CordovaInterface, CordovaWebView)
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        manager = new WifiConnectionManager(cordova.getActivity().getApplicationContext());
    }


    /**
     * Executes the request.
     *
     * @param action   The action to execute.
     * @param args     JSONArray of arguments for the plugin.
     * @param callback The callback context for the plugin result.
     * @return True if the action was valid, false otherwise.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {

        // Verify action
        if (action.equals("isConnectedToSSID")) {
            return isConnectedToSSID(callback, args);
        } else if (action.equals("connectSSID")) {
            if (!PermissionHelper.hasPermission(this, "android.permission.ACCESS_COARSE_LOCATION")) {
                // Kept so a later permission result can answer the call that triggered the request; a
                // newer request replaces it.
                this.callbackContext = callback;
                // Keep the arguments until the permission result arrives
                PermissionHelper.requestPermission(this, LOCATION_OK, "android.permission.ACCESS_COARSE_LOCATION");
                // Stored for onRequestPermissionResult, which connects with these arguments once
                // the location permission is granted.
                ssidData = args;
            } else {
                return connectSSID(callback, args);
            }
            // A pending permission request still counts as handled; the result comes later through
            // the saved callback.
            return true;
        } else {
            return false;
        }
    }

    private boolean isConnectedToSSID(CallbackContext callback, JSONArray args) throws JSONException {
        final String ssid = args.getString(0);

        boolean status = this.manager.isConnectedToSSID(ssid);

        // The JavaScript side gets "1" or "0" as text, while the return only tells
        // Cordova the action was valid.
        callback.success((status) ? "1" : "0");
        return true;
    }

    private boolean connectSSID(CallbackContext callback, JSONArray args) throws JSONException {

        final String ssid = args.getString(0);
        final MyConnectionStateChangedListener listener = new MyConnectionStateChangedListener(callback);

        // Turned on before connecting, so the established network can be bound and then checked in
        // onConnectionEstablished.
        WifiConnectionManager.setBindingEnabled(true);
        this.manager.connectToAvailableSSID(ssid, listener);

        // Always true: success or error arrives later through the listener, not from this return
        // value.
        return true;
    }

    /**
     * Listener for connection status
     */
    private class MyConnectionStateChangedListener implements WifiConnectionManager.ConnectionStateChangedListener {
        CallbackContext callbackContext;
        MyConnectionStateChangedListener (CallbackContext callback) {
            this.callbackContext = callback;
        }
        @Override
        public void onConnectionError(String e) {
            // Each listener holds its own callback, so an error reaches the call that started this
            // connection.
            this.callbackContext.error(e);
        }
        @Override
        public void onConnectionEstablished() {
            manager.checkBoundNetworkConnectivity();
            this.callbackContext.success("Ok");
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Any single denial ends with error code 20 and drops the pending connect; ssidData stays
        // as it was.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                  PERMISSION_DENIED_ERROR));
                return;
            }
        }
        switch (requestCode) {
            case LOCATION_OK:
                connectSSID(callbackContext, ssidData);
                // Cleared after use so a later result cannot reuse old arguments.
                ssidData = null;
                break;
        }
    }
}
