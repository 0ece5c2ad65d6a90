/*
 * Tests each action of the DkvPianoSearch plugin by calling execute directly on the instance that
 * the launched activity's plugin manager holds. The call helper captures the single result the
 * plugin sends, and the assertions read its status and JSON body. Robolectric shadows stand in for
 * the Wi-Fi service and for starting activities, so the tests can set the state that each answer
 * depends on.
 */
package org.raldavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import com.dalratix.dkv.enspire.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DkvPianoSearchTest {

	private Activity activity;
	private CordovaPlugin plugin;
	/**
	 * Last result the plugin sent through call; assertError reads its status.
	 */
	private PluginResult result;
	/**
	 * What execute returned on the last call, which is false for an action it does not handle.
	 */
	private boolean returned;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(MainActivity.class);
		SystemWebView webView = activity.findViewById(100);
		plugin = webView.getCordovaWebView().getPluginManager().getPlugin("DkvPianoSearch");
	}

	/** Calls the action as cordova.exec does and returns the JSON object sent back. */
	private JSONObject call(String action) throws Exception {
		// The arguments go in as the raw JSON text "[]", and the anonymous callback keeps the
		// result instead of sending it to a web view.
		returned = plugin.execute(action, "[]", new CallbackContext("1", null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result = pluginResult;
			}
		});
		// Reads result right after execute, so the plugin must have answered before returning.
		return new JSONObject(result.getMessage());
	}

	private void assertError(String message, JSONObject answer) throws Exception {
		// getStatus returns an int, so the expected status is compared by its ordinal.
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals(message, answer.getString("string"));
	}

	@Test
	public void getNetworkInfoReportsFirstUsableAddress() throws Exception {
		JSONObject answer = call("getNetworkInfo");
		for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!intf.isUp() || intf.isLoopback() || intf.isVirtual()) {
				continue;
			}
			for (InterfaceAddress address : intf.getInterfaceAddresses()) {
				int prefix = address.getNetworkPrefixLength();
				// The first address with a prefix below 64 is expected in the answer; IPv4
				// prefixes are at most 32, so every IPv4 address qualifies.
				if (prefix < 64) {
					assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
					assertEquals(intf.getName(), answer.getString("name"));
					assertEquals(address.getAddress().getHostAddress(), answer.getString("ipaddr"));
					// Prefix 24 gives -1 << 8 = 0xFFFFFF00, which is 255.255.255.0. Prefix 0 needs
					// its own case because Java masks a shift of 32 to 0, so -1 << 32 would stay
					// -1.
					int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
					assertEquals(InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(mask).array()).getHostAddress(),
							answer.getString("subnet"));
					return;
				}
			}
		}
		// When no interface is up, non-loopback and non-virtual with a qualifying address, the
		// plugin must answer with an error.
		assertError("error.", answer);
	}

	@Test
	public void getWifiInfoFollowsWifiState() throws Exception {
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID carries the surrounding quotes Android reports, and the answer is expected to
		// have them stripped.
		shadowOf(info).setSSID("\"Home\"");
		shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] { 10, 0, 0, 7 }));
		shadowOf(wifiManager).setConnectionInfo(info);

		wifiManager.setWifiEnabled(true);
		JSONObject answer = call("getWifiInfo");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertTrue(answer.getBoolean("enable"));
		assertEquals("Home", answer.getString("ssid"));
		assertEquals(info.getIpAddress(), answer.getInt("ipAddress"));

		wifiManager.setWifiEnabled(false);
		answer = call("getWifiInfo");
		// With Wi-Fi off, the answer is fixed defaults whatever the connection info holds.
		assertEquals("{\"enable\":false,\"ssid\":\"\",\"ipAddress\":0}", answer.toString());
	}

	@Test
	public void toWifiSetteingStartsSettingsOrFails() throws Exception {
		assertEquals("{}", call("toWifiSetteing").toString());
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// Makes startActivity throw when no activity resolves the intent, which sends the second
		// call down the error path.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertError("error.", call("toWifiSetteing"));
	}

	@Test
	public void unknownActionFails() throws Exception {
		assertError("unknown function.", call("getPianos"));
		assertFalse(returned);
	}
}
