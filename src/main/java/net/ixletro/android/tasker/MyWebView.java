package net.ixletro.android.tasker;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

/**
 * The web element's view. While a scene is edited its touches are overridden: they go to the
 * editor, not to the page.
 */
public final class MyWebView extends WebView {
	private boolean overrideTouches = false;

	public MyWebView(Context context) {
		super(context);
	}

	// zoom stays off until a ShowZoomControls action; focus lets page inputs take text
	public static void configure(MyWebView wv) {
		wv.getSettings().setSupportZoom(false);
		wv.setFocusable(true);
		wv.setFocusableInTouchMode(true);
	}

	// cookies need the sync manager before the first page loads
	public static void prepare(Context context) {
		CookieSyncManager.createInstance(context);
	}

	public final void setOverrideTouches() { overrideTouches = true; }

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return !overrideTouches && super.onTouchEvent(event);
	}
}
