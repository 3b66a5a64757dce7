/*
 * Web view client that turns finished page loads and link clicks into element events, but only
 * when the registry holds a filter for that event; both events carry the URL as %url. For a link,
 * a LinkClick filter with no URL pattern, or one the URL matches, fires the event and may mark the
 * link as stopped. A link that is not stopped opens in a new-task activity when the element's
 * scroll view flag is off. The return value tells the web view whether to skip loading the link
 * itself.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebElementViewClient extends WebViewClient {

  final WebElement element;
  final FilterRegistry eventSet;
  final ElementCallback scene;

  WebElementViewClient(final WebElement el,
                       final FilterRegistry es,
                       final ElementCallback sc) {
    super();
    element = el;
    eventSet = es;
    scene = sc;
  }

  @Override
  public final void onPageFinished(final WebView wv,
                                   final String url) {
    if (eventSet.hasFilter(EventType.PageLoaded)) {
      element.fireSimpleEvent(scene, EventType.PageLoaded,
                              new NameValuePair("%url", url));
    }
  }

  @Override
  public final boolean shouldOverrideUrlLoading(final WebView wv,
                                                final String url) {
    // False lets the web view load the link itself.
    boolean block = false;

    if (eventSet.hasFilter(EventType.LinkClick)) {
      final LinkClickFilter f =
        (LinkClickFilter) eventSet.getFilter(EventType.LinkClick);

      if (!f.hasUrlMatch()
            || StringMatcher.matches(f.getUrlMatch(), url)) {
        block = f.isStopEvent();
        TaskerLog.logInfo("SEW",
                          "link match " + f.getUrlMatch() +
                            " block: " + block);

        element.fireSimpleEvent(scene, EventType.LinkClick,
                                new NameValuePair("%url", url));
      } else {
        TaskerLog.logInfo("SEW", "filtered out by " +
                            f.getUrlMatch());
      }
    }

    if (!element.hasScrollView() && !block) {
      block = true;

      final Intent intent =
        new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      FileUtil.startActivity(wv
                   .getContext(), intent);
    }

    return block;
  }
}
