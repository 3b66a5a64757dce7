/*
 * Answers network tests: the connection type, whether mobile data is on, and several properties of
 * the current Wi-Fi connection. evaluate looks up the active network once and handles mobile data
 * separately. It answers the other properties only while some network is connected; otherwise it
 * reports "none" for connection type and null for the rest. Platform services come through
 * ServiceLocator, and an exception from the active-network lookup is logged rather than thrown.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public final class NetTests {
    private static final int[] resourceIds = { R.string.test_net_connection_type, R.string.test_net_mobile_data_enabled, R.string.test_net_wifi_hidden, R.string.test_net_wifi_mac, R.string.test_net_wifi_rssi, R.string.test_net_wifi_ssid };
    private static String defaultType = "none";
    /**
     * Indexed by NetworkInfo.getType(), so the order must match the platform's ConnectivityManager
     * TYPE_ constants, from TYPE_MOBILE at 0 to TYPE_ETHERNET at 9.
     */
    private static String[] connectionTypes = { "mobile", "wifi", "mms", "supl", "dun", "hipri", "wimax", "bluetooth", "dummy", "ethernet" };

	/**
	 * Returns the active network only when it reports itself connected. A missing service, an
	 * exception from the lookup, or a disconnected network all give null.
	 */
	private static NetworkInfo getNetworkInfo(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) ServiceLocator.getService(context, Context.CONNECTIVITY_SERVICE, "Test.Net", "hnce");
        if (connectivityManager != null) {
            NetworkInfo info = null;

            try {
                info = connectivityManager.getActiveNetworkInfo();
            }
            catch (final Exception e) {
            	TaskerLog.logWarn("Test.Net", "networkConnectEvent: getNetInfo: "+e.toString());
            }

            if (info != null && info.isConnected()) {
                return (info);
            }
        }

        return (null);
    }

	/**
	 * Returns null with a warning when the Wi-Fi service can't be obtained. Otherwise it passes
	 * back whatever getConnectionInfo returns.
	 */
	private static WifiInfo getWifiInfo(final Context context, final String logTag) {
        final WifiManager wifiManager = (WifiManager) ServiceLocator.getService(context, Context.WIFI_SERVICE, logTag, "getWifiInfo");
        if (wifiManager == null) {
            TaskerLog.logWarn("Test.Net", logTag+" no wifi manager");
            return (null);
        }

        return (wifiManager.getConnectionInfo());
	}

    public static boolean isSupported() {
        return false;
    }

    public static TestResult evaluate(final Context context, final String logTag, final int option) {
        final NetProperty property = NetProperty.values()[option];

        String value = null;

        final NetworkInfo info = getNetworkInfo(context);

        // Mobile data is checked before the connected-network test, so it is answered even with no
        // active network. It is "yes" only when mobile data is on and the device has telephony.
        // When the query isn't available, the value stays null.
        if (property == NetProperty.MobileDataEnabled) {
            if (CompatHelper.canQueryMobileData()) {
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (CompatHelper.isMobileDataEnabled(connectivityManager) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    value = "yes";
                }
                else {
                    value = "no";
                }
            }
            else {
                TaskerLog.logWarn("Test.Net", property.toString()+": function not available");
            }
        }
        else if (info != null) {
            // Each Wi-Fi case asks the Wi-Fi manager anew. These cases are answered whenever any
            // network is connected, not only Wi-Fi.
            switch (property) {
			case WifiHidden: {
                final WifiInfo wifiInfo = getWifiInfo(context, logTag);
                if (wifiInfo != null) {
                    value = (wifiInfo.getHiddenSSID() ? "yes" : "no");
                }
                } // wifi hidden
                break;
			case WifiRSSI: {
                final WifiInfo wifiInfo = getWifiInfo(context, logTag);
                if (wifiInfo != null) {
                    value = String.valueOf(wifiInfo.getRssi());
                }
                } // wifi rssi
                break;
			case WifiMAC: {
                final WifiInfo wifiInfo = getWifiInfo(context, logTag);
                if (wifiInfo != null) {
                    value = wifiInfo.getBSSID();
                }
                } // wifi mac
                break;
			case WifiSSID: {
                final WifiInfo wifiInfo = getWifiInfo(context, logTag);
                if (wifiInfo != null) {
                    value = wifiInfo.getSSID();
                    // From SDK 17, the code strips one pair of surrounding double quotes from the
                    // SSID. It does this only for a value of at least two characters that starts
                    // and ends with a quote, so a quoted net becomes net.
                    if (FileUtil.getSdkVersion() >= 17) {
                        // seems API 17 now enclosing in quotes
                        if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length()-1);
                        }
                    }
                }
				}
				break; // wifi ssid
			case ConnectionType: {
                final int netType = info.getType();
                // Types outside the table are logged and leave the value null.
                boolean ok = (netType >= 0) && (netType < connectionTypes.length);
                if (ok)
                    value = connectionTypes[netType];
                else
                    TaskerLog.logWarn("Test.Net", logTag+": bad net type: "+netType);
                } // net type
                break;
			}
		}
		else if (property == NetProperty.ConnectionType) {
            value = defaultType;
		}

        return new TestResult(value);
    }

    public static String[] getNames(Resources resources) {
        return ResourceUtil.getStrings(resources, resourceIds);
    }
}
