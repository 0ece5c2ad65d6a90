/*
 * Exposes three network actions to a Cordova web page. execute matches the action string and calls
 * one helper, which answers through the callback itself and returns false only when it could not,
 * in which case execute sends an error object instead. The helpers report the first active,
 * non-loopback, non-virtual interface address, report the WiFi state and SSID, or open the system
 * WiFi settings screen. The CIDR converters build a mask by turning a prefix length into a padded
 * binary string and cutting it into octets. Pause and destroy flush WebView cookies before the
 * base handling runs.
 */
package org.raldavex;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class DkvPianoSearch extends CordovaPlugin {

	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {
		boolean rc = false;
		// Each known action returns true even when its helper failed, because that failure is
		// already reported through callbackContext.error with {"string":"error."}.
		if ("getNetworkInfo".equals(action)) {
			if (getNetworkInfo(callbackContext) == false) {
				try {
					JSONObject resultJson = new JSONObject();
					resultJson.put("string", "error.");
					callbackContext.error(resultJson);
				} catch (Exception e) {
				}
			}
			rc = true;
		} else if ("toWifiSetteing".equals(action)) {
			if (toWifiSetteing(callbackContext) == false) {
				try {
					JSONObject resultJson = new JSONObject();
					resultJson.put("string", "error.");
					callbackContext.error(resultJson);
				} catch (Exception e) {
				}
			}
			rc = true;
		} else if ("getWifiInfo".equals(action)) {
			if (getWifiInfo(callbackContext) == false) {
				try {
					JSONObject resultJson = new JSONObject();
					resultJson.put("string", "error.");
					callbackContext.error(resultJson);
				} catch (Exception e) {
				}
			}
			rc = true;
		} else {
			// An unrecognised action gets an error object and rc stays false, telling Cordova the
			// action was not handled.
			try {
				JSONObject resultJson = new JSONObject();
				resultJson.put("string", "unknown function.");
				callbackContext.error(resultJson);
			} catch (Exception e) {
			}
		}
		return rc;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.cordova.CordovaPlugin#onDestroy()
	 */
	@Override
	public void onDestroy() {
		/* Cookie を保存する。これをしないとCookie情報が保存されない */
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.flush();
		super.onDestroy();
	}

	/**
	 * CIDR形式(1-32)のサブネットマスクを255.255.255.0形式に変換する。
	 * 
	 * サブネットを表す文字列を取得。
	 * 
	 * @param subnet
	 *            サブネットのビット数(CIDR形式)
	 * @return 255.255.255.0形式の文字列
	 */
	private static String convertSubnetCIDR2IPv4String(final int subnet) {
		int n = 8;
		// 2^subnet - 1 in binary is subnet ones. The padding loop then brings the string to 33
		// characters, and the octet loop reads only the first 32. For 24, 24 ones plus 9 zeros
		// give 255.255.255.0. For 0, "0" plus 32 zeros gives 0.0.0.0.
		StringBuilder binalyInt = new StringBuilder(
				Long.toBinaryString((long) (Math.pow(2, subnet) - 1)));
		StringBuilder result = new StringBuilder();

		int l = binalyInt.length();
		for (int i = l; i <= 32; i++) {
			binalyInt.append("0");
		}

		for (int i = n; i <= binalyInt.length(); i += n) {
			result.append(Integer.parseInt(binalyInt.substring(i - n, i), 2))
					.append(".");
		}

		// 最後の文字を削除する。最後の文字は.なので
		result.setLength(result.length() - 1);
		return result.toString();
	}

	/**
	 * CIDR形式(1～32)のサブネットマスクを255.255.255.0形式に変換する。
	 * 
	 * サブネットをInetAddressの形式に変換。InetAddress#getByAddress()に引数を渡して使う。
	 * 
	 * @param subnet
	 *            サブネット
	 * @return InetAddressのgetByAddress()への引数。
	 */
	private static byte[] convertSubnetCIDR2IPv4(int subnet) {
		int n = 8;
		int index = 0;
		StringBuilder binalyInt = new StringBuilder(
				Long.toBinaryString((long) (Math.pow(2, subnet) - 1)));
		byte[] result = new byte[4];

		int l = binalyInt.length();
		for (int i = l; i <= 32; i++) {
			binalyInt.append("0");
		}

		for (int i = n; i <= binalyInt.length(); i += n, index++) {
			// The byte cast keeps the bit pattern, so an octet of 255 is stored as -1, the signed
			// form InetAddress.getByAddress takes.
			result[index] = (byte) Integer.parseInt(
					binalyInt.substring(i - n, i), 2);
		}
		return result;
	}

	/**
	 * 自身のネットワーク情報を取得する。wifiのON/OFFに関わらず全てのネットワークから1つを見つける。
	 * 
	 * @param callContext
	 *            呼び出し元
	 * @return 取得に成功した場合true
	 * @throws JSONException
	 */
	private boolean getNetworkInfo(CallbackContext callContext)
			throws JSONException {
		boolean result = false;
		try {
			JSONObject obj = new JSONObject();
			// 検索結果
			for (Enumeration<NetworkInterface> intfs = NetworkInterface
					.getNetworkInterfaces(); intfs.hasMoreElements();) {
				// ネットワークインターフェース
				NetworkInterface intf = intfs.nextElement();

				// ループバックは無視する
				// 仮想ネットワークも無視
				// 接続されていないネットワークインターフェースも無視
				if (!intf.isUp() || intf.isLoopback() || intf.isVirtual()) {
					continue;
				}
				for (InterfaceAddress intfAddress : intf
						.getInterfaceAddresses()) {
					// IPv6はスキップ
					if (intfAddress.getNetworkPrefixLength() < 64) {
						obj.put("name", intf.getName());
						obj.put("ipaddr", intfAddress.getAddress()
								.getHostAddress());
						obj.put("subnet",
								convertSubnetCIDR2IPv4String(intfAddress
										.getNetworkPrefixLength()));
						callContext.success(obj);
						result = true;
						break;
					}
				}
				if (result == true){
					break;					
				}
			}
		} catch (Exception e) {
			// nop
		}
		// If no address matched or anything threw, false makes execute send the error callback.
		return result;
	}

	/**
	 * WiFiネットワークの状態を取得する。
	 * 
	 * @return 取得に成功した場合true
	 * @param callContext
	 *            結果を返す callContext
	 * @throws JSONException
	 */
	private boolean getWifiInfo(CallbackContext callContext)
			throws JSONException {
		boolean result = false;
		try {
			// result is set before any work, so only the catch turns it false.
			result = true;
			JSONObject obj = new JSONObject();
			/* WiFiネットワークの情報を参照 */
			WifiManager wifiManager = (WifiManager) cordova.getActivity()
					.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			int status = wifiManager.getWifiState();
			if (status != WifiManager.WIFI_STATE_ENABLED) {
				obj.put("enable", false);
				obj.put("ssid", "");
				// With WiFi not enabled, the same three keys are sent with placeholder values, so
				// the page can read them in both states.
				obj.put("ipAddress", 0);
			} else {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// Quote characters are stripped from the SSID. ipAddress is the raw int from
				// WifiInfo, not a dotted string.
				String ssid = wifiInfo.getSSID().replace("\"", "");

				obj.put("enable", true);
				obj.put("ssid", ssid);
				obj.put("ipAddress", wifiInfo.getIpAddress());
			}
			callContext.success(obj);
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * WiFi設定画面を開く。
	 * 
	 * @return 画面を開けた場合true
	 * @param callContext
	 *            結果を返す callContext
	 * @throws JSONException
	 */
	private boolean toWifiSetteing(CallbackContext callContext)
			throws JSONException {
		boolean result = false;
		try {
			Intent openWifiSettings = new Intent();
			openWifiSettings.setAction(Settings.ACTION_WIFI_SETTINGS);
			cordova.getActivity().startActivity(openWifiSettings);
			// Success is sent, with an empty object, as soon as startActivity returns. It says
			// nothing of what the user changes there.
			callContext.success(new JSONObject());
			result = true;
		} catch (Exception e) {
			// nop
		}
		return result;
	}

	@Override
	public void onReset() {
		super.onReset();
	}

	@Override
	public void onPause(boolean multitasking) {
		/* Cookie を保存する。これをしないとCookie情報が保存されない */
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.flush();
		super.onPause(multitasking);
	}

	@Override
	public boolean onOverrideUrlLoading(String url) {

		// Returning false leaves the URL to the WebView's normal handling.
		return false;
	}
}
