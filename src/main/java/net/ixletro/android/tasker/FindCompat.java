package net.ixletro.android.tasker;

import android.os.Build;
import android.webkit.WebView;

/**
 * WebView.findAllAsync exists from API 16; before it only the blocking findAll.
 */
public final class FindCompat {

	public static boolean isModern() {
		return Build.VERSION.SDK_INT >= 16;
	}

	public static void findModern(WebView webView, String text) {
		webView.findAllAsync(text);
	}

	public static void findLegacy(WebView webView, String text) {
		webView.findAll(text);
	}
}
