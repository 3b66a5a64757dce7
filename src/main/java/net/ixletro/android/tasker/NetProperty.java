package net.ixletro.android.tasker;

/**
 * Net test properties, in the order of NetTests' name list.
 */
public enum NetProperty {
    ConnectionType, MobileDataEnabled, WifiHidden, WifiMAC, WifiRSSI, WifiSSID
}
