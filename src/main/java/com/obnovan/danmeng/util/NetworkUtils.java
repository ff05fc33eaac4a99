/*
 * Queries the Android connectivity and Wi-Fi services for whether a network is up, which kind it
 * is, and the device's IP address. The methods without a Context parameter reach the services
 * through XApplication's application context, so that must already be set. getActiveNetworkInfo
 * and isNetworkAvailable treat a null Context as no network.
 */
package com.obnovan.danmeng.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.obnovan.danmeng.activity.XApplication;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {

	public static boolean isNetworkAvailable(final Context context) {
		return getActiveNetworkInfo(context) != null;
	}

	public static NetworkInfo getActiveNetworkInfo(final Context context) {
		if (context == null)
			return null;
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	@SuppressLint("DefaultLocale")
	public static int getNetworkType() {
		// Result codes: 0 for no active network or any other type, 1 for Wi-Fi or Ethernet, 2 for
		// mobile, and 3 for mobile whose extra info equals "cmnet" ignoring case.
		int netType = 0;
		ConnectivityManager connMgr = (ConnectivityManager) XApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null) {
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_MOBILE) {
				String extraInfo = networkInfo.getExtraInfo();
				if (extraInfo != null && extraInfo.toLowerCase().equals("cmnet")) {
					netType = 3;
				} else {
					netType = 2;
				}
			} else if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = 1;
			} else if (nType == ConnectivityManager.TYPE_ETHERNET) {
				netType = 1;
			}
		}
		return netType;
	}

	public static String getConnectedTypeName() {
		ConnectivityManager cm = (ConnectivityManager) XApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = cm.getAllNetworkInfo();
		String name = null;
		// Takes the type name of the first CONNECTED entry in the order the manager lists them, or
		// null if none is connected.
		for (NetworkInfo i : info) {
			if (i.getState() == NetworkInfo.State.CONNECTED) {
				name = i.getTypeName();
				break;
			}
		}
		return name;
	}

	public static boolean isAnyConnected() {
		ConnectivityManager cm = (ConnectivityManager) XApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = cm.getAllNetworkInfo();
		for (NetworkInfo i : info) {
			if (i.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 手机wifi获取ip地址或者网络地址
	 * @param context 上下文
	 * @return IP地址
	 */
	public static String getIpAddress(Context context) {
        String ipAddress = null;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, the first non-loopback address of any interface is returned, which may
        // be IPv4 or IPv6. A SocketException or no such address yields null.
        if(!wm.isWifiEnabled()) {
              try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                              NetworkInterface nif = en.nextElement();
                              for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                                 InetAddress address = enumIpAddr.nextElement();
                                 if (!address.isLoopbackAddress()) {
                                       return address.getHostAddress();
                                 }
                              }
                         }
                 } catch (SocketException ex) {
                     ex.printStackTrace();
                  }
         } else {
                 // With Wi-Fi on, the address comes from the Wi-Fi connection info as a packed
                 // int.
                 ipAddress = formatIpAddress(wm.getConnectionInfo().getIpAddress());
        }
        return ipAddress;
    }

       private static String formatIpAddress(int ipAddress) {
               // The lowest byte of the int is the first octet, so 0x0100A8C0 becomes 192.168.0.1.
               // Masking with 0xFF after each shift drops the sign bits a negative int would
               // carry.
               return (ipAddress & 0xFF) + "." +
                      ((ipAddress >> 8) & 0xFF) + "." +
                      ((ipAddress >> 16) & 0xFF) + "." +
                      (ipAddress >> 24 & 0xFF);
        }
}
