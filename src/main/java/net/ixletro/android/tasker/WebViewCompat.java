package net.ixletro.android.tasker;

import android.os.Build;
import android.webkit.WebSettings;

/**
 * WebSettings.setAppCacheMaxSize matters only before API 18 and setDatabasePath only before API
 * 19; later the web view manages both itself.
 */
public final class WebViewCompat {

	public static boolean supportsAppCacheSize() {
		return Build.VERSION.SDK_INT < 18;
	}

	public static void setAppCacheMaxSize(WebSettings settings, long bytes) {
		settings.setAppCacheMaxSize(bytes);
	}

	public static boolean supportsDatabasePath() {
		return Build.VERSION.SDK_INT < 19;
	}

	public static void setDatabasePath(WebSettings settings, String path) {
		settings.setDatabasePath(path);
	}
}
