/*
 * Robolectric tests that load plugin entries from plugin.xml into a Cordova PluginManager and
 * drive the WifiConnector actions through exec, as a web view would. Results are read back from
 * the mocked CordovaWebView. Network events are simulated by calling the callback the plugin
 * registered with the shadow ConnectivityManager. Permission prompts are answered through
 * CordovaInterfaceImpl, which routes the request code back to the waiting plugin.
 */
package com.meldebex.wificonnector;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.content.pm.PackageManager.*;
import static org.apache.cordova.PluginResult.Status.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.*;
import android.net.wifi.WifiManager;
import android.util.Xml;
import java.io.FileReader;
import org.apache.cordova.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private final ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    private final Network network = ShadowNetwork.newInstance(7);
    private PluginManager pluginManager;

    @Before
    public void loadPluginAsCordovaDoes() throws Exception {
        var xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        var parser = new ConfigXmlParser();
        parser.parse(xml);
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
    }

    private void exec(String action, String ssid) {
        pluginManager.exec("WifiConnector", action, "cb", "[\"" + ssid + "\"]");
    }

    private ConnectivityManager.NetworkCallback networkCallback() {
        // Takes the first registered callback, so each test expects at most one request at that
        // point.
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    private void assertResult(PluginResult.Status status, String message) {
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        verify(webView, atLeastOnce()).sendPluginResult(result.capture(), eq("cb"));
        // Status and message are joined into one string so a failure shows both. Messages are
        // JSON-encoded, which is why strings carry quotes, as in "\"1\"".
        assertEquals(status.ordinal() + " " + message, result.getValue().getStatus() + " " + result.getValue().getMessage());
    }

    private void answerPermission(int grant) throws Exception {
        // Reusing the last request code makes Cordova deliver the answer to the request just made.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        cordova.onRequestPermissionResult(code, new String[] {ACCESS_COARSE_LOCATION}, new int[] {grant});
    }

    @Test
    public void isConnectedToSSIDAnswersOneOnlyForTheCurrentNetwork() {
        // With Cordova logging at warning level, the empty CordovaPlugin log check below fails
        // only if exec warns or errs.
        LOG.setLogLevel(LOG.WARN);
        shadowOf(activity.getSystemService(WifiManager.class).getConnectionInfo()).setSSID("home");
        exec("isConnectedToSSID", "home");
        assertResult(OK, "\"1\"");
        exec("isConnectedToSSID", "other");
        assertResult(OK, "\"0\"");
        assertTrue(ShadowLog.getLogsForTag("CordovaPlugin").isEmpty());
    }

    @Test
    public void connectSSIDBindsTheNetworkThatCameUpAndReleasesItWhenGone() {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        // Giving network 7 capabilities makes the system report it as known.
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        exec("connectSSID", "home");
        var callback = networkCallback();
        callback.onAvailable(network);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        assertResult(OK, "\"Ok\"");
        // A second network, 8, with no registered capabilities appears; the test expects the
        // process binding to be cleared.
        callback.onAvailable(ShadowNetwork.newInstance(8));
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void connectSSIDWithoutLocationAsksAndConnectsOnlyOnceGranted() throws Exception {
        exec("connectSSID", "home");
        assertEquals(ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(PERMISSION_DENIED);
        // A denied location permission ends with error 20, and no network request is made.
        assertResult(ERROR, "20");
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        exec("connectSSID", "kept");
        // Running another action while the permission is pending, the error naming kept shows the
        // connection made after the grant still uses the SSID given to connectSSID.
        exec("isConnectedToSSID", "kept");
        answerPermission(PERMISSION_GRANTED);
        networkCallback().onUnavailable();
        assertResult(ERROR, "\"Network kept is unavailable\"");
    }
}
