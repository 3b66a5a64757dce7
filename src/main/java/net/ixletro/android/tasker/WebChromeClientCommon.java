package net.ixletro.android.tasker;

import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Chrome client of scene web views and their JavaScript interpreters: page console messages go
 * to the run log under the element's name, and alerts show as toasts, as the scene may be no
 * activity that could hold a dialog.
 */
public final class WebChromeClientCommon extends WebChromeClient {
	private final Context context;
	private String elementName = "";

	public WebChromeClientCommon(Context context) {
		this.context = context;
	}

	public final void setElementName(String name) { elementName = name; }

	@Override
	public final boolean onConsoleMessage(ConsoleMessage message) {
		TaskerLog.logInfo("SEW", elementName + ": " + message.sourceId() + ":" + message.lineNumber() + ": " + message.message());
		return true;
	}

	@Override
	public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		result.confirm();
		return true;
	}
}
