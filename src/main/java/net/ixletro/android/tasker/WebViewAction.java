/*
 * Runnable that performs one WebViewActionType on a web view; WebElement.runAction posts it onto
 * the view's queue. Most cases call the matching WebView method directly, with back and forward
 * first checking that history allows the move. LoadURL and Reload change only the element's state,
 * so their effect appears on the element's next bind.
 */
package net.ixletro.android.tasker;

import android.webkit.WebSettings;
import android.webkit.WebView;

final class WebViewAction implements Runnable {

  final WebElement element;
  final WebViewActionType action;
  final WebView webView;
  final String argument;

  WebViewAction(final WebElement el,
                final WebViewActionType wvat,
                final WebView wv,
                final String arg) {
    element = el;
    action = wvat;
    webView = wv;
    argument = arg;
  }

  @Override
  public final void run() {
    switch (action) {
      case GoForward:
        if (webView.canGoForward())
          webView.goForward();
        return;

      case GoBack:
        if (webView.canGoBack())
          webView.goBack();
        return;

      case StopLoading:
        webView.stopLoading();
        return;

      case ClearHistory:
        webView.clearHistory();
        return;

      case LoadURL:
        // Sets the source and then the mode, both of which the next bind reads; the current page
        // stays until then.
        element.setUrl(argument);
        element.setMode(WebMode.Uri);
        return;

      case ZoomIn:
        webView.zoomIn();
        return;
      case ZoomOut:
        webView.zoomOut();
        return;
      case ShowZoomControls:
        // Zoom support and built-in controls are switched on before the picker is shown, so the
        // picker works even if zoom was off.
        final WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        webView.invokeZoomPicker();
        return;

      case PageUp:
        webView.pageUp(false);
        return;
      case PageDown:
        webView.pageDown(false);
        return;
      case PageTop:
        webView.pageUp(true);
        return;
      case PageBottom:
        webView.pageDown(true);
        return;

      case Reload:
        // forget the loaded source so the next bind loads it again
        element.loadedValue = null;
        element.loadedModified = -2;
        return;

      case Find:
        // FindCompat picks the search call that suits the running platform.
        if (FindCompat.isModern()) {
          FindCompat.findModern(webView, argument);
        } else {
          FindCompat.findLegacy(webView, argument);
        }
        return;
      case FindNext:
        webView.findNext(true);
        return;
      case ClearCache:
        webView.clearCache(true);
        return;
    }
  }
}
