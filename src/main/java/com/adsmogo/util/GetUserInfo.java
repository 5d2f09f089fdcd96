/*
 * Static readers of device, operator and network facts. Nothing is cached, so each call asks the
 * system again, and the telephony readers share one service lookup.
 */
package com.adsmogo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** What the device tells of itself; "" where it tells nothing. */
public class GetUserInfo {

	/**
	 * Uses the application context for the Wi-Fi service; both a missing connection info and a
	 * missing address yield "".
	 */
	public static String getIDByMAC(Context context) {
		WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE)).getConnectionInfo();
		return info == null ? "" : orEmpty(info.getMacAddress());
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/** The first IPv4 address of the device that is not a loopback one. */
	public static String getIpAddress() {
		// Interfaces and their addresses are walked in enumeration order, skipping IPv6 ones. Any
		// exception, such as one from an absent interface list, is logged and gives "".
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface
					.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			L.e("AdsMOGO SDK", "getIpAddress err:" + e);
		}
		return "";
	}

	public static String getMccInfo(Context context) {
		// The operator string starts with the three-digit country code, so "46002" gives "460";
		// strings shorter than three characters give "".
		String operator = orEmpty(telephony(context).getNetworkOperator());
		return operator.length() < 3 ? "" : operator.substring(0, 3);
	}

	public static String getMncInfo(Context context) {
		String operator = orEmpty(telephony(context).getNetworkOperator());
		// Everything after the first three characters, so "46002" gives "02", and a bare
		// three-character string gives "".
		return operator.length() < 3 ? "" : operator.substring(3);
	}

	/** "2" on Wi-Fi, "1" on another network, "" with none. */
	public static String getNetworkType(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "2" : "1";
	}

	public static String getImei(Context context) {
		// A missing permission surfaces as a SecurityException, which is caught so the caller gets
		// ""; getImsi does the same.
		try {
			return orEmpty(telephony(context).getDeviceId());
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getImsi(Context context) {
		try {
			return orEmpty(telephony(context).getSubscriberId());
		} catch (SecurityException e) {
			return "";
		}
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}
}
