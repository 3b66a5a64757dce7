/*
 * Scene element that shows a web view whose content comes from parameter 2, read as a file path, a
 * URL or literal HTML according to the WebMode ordinal in parameter 1. bind resolves variables in
 * that source and loads it only when the resolved text, or in File mode the file's modification
 * time, differs from what loadedValue and loadedModified record; it then applies cache, storage
 * and touch settings from the parameter flags. attachListeners installs a WebElementViewClient for
 * link and page events, and runAction posts WebViewAction work onto the view's queue. The Reload
 * action clears the load record so that the next bind loads again.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.Set;

public final class WebElement extends TaskArgElement
  implements Copyable {

  /**
   * Returned by getArgIndices.
   */
  private static final int[] sizeCodes = {304, 610};

  protected static final
    ElementDefinition defaultProperties =
      new ElementDefinition(
        4, 1, 938, "sename:1",
        0, 0, 287, "", 0,
        1, 1970, "t:1:?", 0,
        3, 87, "", 0, 3, 1609, "", 0,
        3, 371, "", 0, 3, 386, "", 0);

  private static final int[] labelResIds2 =
    {330, 485, 249, 1512, 957, 941, 1680, 1329,
      273, 960, 939, 120, 290, 1950, 901, 1554};

  private int[] propertyResIds =
    {135, 1942, 1489};

  /**
   * Resolved source text of the last load; null never equals a resolved source, so the next bind
   * that has a source loads it.
   */
  String loadedValue = null;
  /**
   * Modification time of the file behind the last File-mode load. lastModifiedOf gives 0 for no
   * file and File.lastModified a non-negative time, so -2 never matches and a reset forces a
   * reload.
   */
  long loadedModified = -2;

  public WebElement() {
    super(ElementType.WEB);
  }
  
  public WebElement(PackedData params) {
    // Restores from packed data; the name and version must match the ones packState writes and
    // getTypeName and getTypeVersion report.
    super(ElementType.WEB, params, "WebElement", 2);
  }

  public static Uri withHttpScheme(Uri uri) {
    if ((uri != null) && (uri.getScheme() == null))
      uri = Uri.parse("http://" + uri.toString());

      return uri;
  }

  private WebMode currentMode() {
    // Parameter 1 holds an ordinal written by setMode; an index outside WebMode.values() throws
    // ArrayIndexOutOfBoundsException.
    return WebMode.values()[getParamIndex(1)];
  }

  public static String getTypeName() {
    return "WebElement";
  }

  public static int getTypeVersion() {
    return 2;
  }

  private boolean hasSource() {
    // True only when parameter 2 is set and at least one character long.
    StringArg sa = getParamText(2);
    return sa.hasValue() && (sa.getValue().length() > 0);
  }

  /**
   * Null for a null name or when FileUtil.resolvePath yields null; otherwise a File for the
   * resolved path.
   */
  private static File resolveFile(String fn) {
    if (fn != null) {
      fn = FileUtil.resolvePath(fn);
      if (fn != null)
        return new File(fn);
    }
    return null;
  }

  private static long lastModifiedOf(File f) {
    return (f != null) ? f.lastModified() : 0L;
  }

  private static Uri parseUri(String us) {
    return (us != null) ? Uri.parse(us) : null;
  }

  public static String[] getLabels(Resources res) {
    return ResourceUtil.getStrings(res, labelResIds2);
  }

  @Override
  public final View createView(Context ctx, int mode) {
    MyWebView wv = new MyWebView(ctx);

    if ((mode & 2) == 0) {
      MyWebView.configure(wv);
      MyWebView.prepare(ctx);
    }

    return wv;
  }

  @Override
  public final String getDisplayName(Context ctx) {
    // Builds a display string from the raw parameter, without variable resolution: the resolved
    // file path, the URI text without an added scheme, or the literal content. Without a source it
    // returns null, and for an unhandled mode it logs and returns the warning text itself.
    switch (currentMode()) {
      case File:
        final File df = hasSource() ? resolveFile(getParamValue(2)) : null;
        return (df != null) ? df.toString() : null;
      case Uri:
        return hasSource()
                 ? parseUri(getParamValue(2)).toString()
                 : null;
      case Direct:
        return hasSource() ? getParamValue(2) : null;
      default:
        final String str = "getValue(): unhandled mode: "
                             + currentMode();
        TaskerLog.logWarn("SEW", str);
        return str;
    }
  }

  @Override
  public final TaskArgElement copyElement(boolean newIds) {
    // Copies through a pack-and-restore round trip with flags 0.
    return new WebElement(packState(0));
  }

  @Override
  public final void bind(Context ctx,
                         ProfileDataSource voInfo, int mode) {
    final MyWebView wv = (MyWebView) getDisplay();
    // Bit 2 of mode selects a plain client and an interactive view; bit 0x10 blocks the JavaScript
    // interface.
    final boolean allowInteraction =
      (mode & 2) != 0;
    final boolean mustAvoidBindings =
      (mode & 0x10) != 0;

    final WebSettings ws = wv.getSettings();

    if (hasSource()) {
      // Variables are resolved against the scene's bundle when the scene has one, so the change
      // check below compares resolved text, not the stored parameter.
      final String srcSpec =
        VariableStore.resolveVariables(ctx, getParamValue(2), false,
                                   false, true,
                                   (scene != null) && scene.hasBundle()
                                    ? scene.getBundle()
                                    : null);

      // prevent refresh if supplied content has not changed
      // since last load
      if (!srcSpec.equals(loadedValue)
            || ((currentMode() == WebMode.File)
                  && (loadedModified != lastModifiedOf(resolveFile(srcSpec))))) {
        // In interactive mode a plain WebViewClient replaces any earlier client. The JavaScript
        // interface is added only for a view that is not interactive, when bindings are allowed
        // and flag 3 is set.
        if (allowInteraction) {
          // plain client, no JavaScript interface
          wv.setWebViewClient(new WebViewClient());
        } else {
          if (!mustAvoidBindings && isParamFlag(3)) {
            JsInterpreter.initWebSettings(wv, true);
            final String scenelabel =
              Scene.sceneName(scene.getName(), getName());
            // The interpreter id is the hash of scene name, a slash and element name, plus 100000;
            // for a hash of 42 the id is 100042.
            final int pre =
              FileUtil.stringHash(
                scene.getName() + "/" +
                  getName()) +
                (100 * 1000);

            JsInterpreter ji =
              new JsInterpreter(ctx,
                                pre,
                                scenelabel,
                                scene.getTaskPriority(),
                                wv,
                                new
                                  WebChromeClientCommon(ctx),
                                scene.getBundle(), null);

            // Page scripts reach the interpreter under the name tk.
            wv.addJavascriptInterface(ji, "tk");
          }
        }

        String str = null;
        File f;

        switch (currentMode()) {
          case File:
            // When resolveFile gives null, no text is read and the recorded time becomes 0, which
            // matches a later null result, so that case does not reload again unless the text
            // changes.
            f = resolveFile(srcSpec);
            str = (f != null) ? FileUtil.readText(f) : null;
            loadedModified = lastModifiedOf(f);
            break;
          case Uri:
            // Uri mode loads the URL itself and leaves str null, so the direct-load step below is
            // skipped.
            final Uri uri =
              withHttpScheme(parseUri(srcSpec));
            wv.loadUrl(uri.toString());
            wv.setBackgroundColor(0x33ffffff);
            break;
          case Direct:
            str = srcSpec;
            wv.setBackgroundColor(Color.WHITE);
            break;
          default:
            TaskerLog.logError("SEW",
                               "udcc: unhandled mode: " +
                                 currentMode());
            break;
        }

        // Only File and Direct content reaches this step. The builtin function wrapper is
        // prepended, the whole result is logged, and then it is loaded into the view.
        if (str != null) {
          String wrapFn =
            JsInterpreter.getWrappedBuiltinFunctions(str);
          str = wrapFn + str;
          TaskerLog.logInfo("SEW", "wrapped: " + str);
          JsInterpreter.loadDirect(wv, str);
        }

        // Recorded in every mode, including the unhandled one, so the same resolved source does
        // not load again on the next bind.
        loadedValue = srcSpec;
      }
    } else {
      // Without a source the view is set to a blank page on every bind.
      wv.loadUrl("about:blank");
    }

    // Flag 5 turns on the app cache in a storage cache directory, with a 50 MiB limit (10 * 1024 *
    // 1024 * 5 = 52428800 bytes) where the size call is supported. Without a usable directory it
    // only logs and leaves the setting as it was. A cleared flag turns the cache off.
    if (isParamFlag(5)) {
      final File dir =
        FileUtil.getStorageDir("cache/webview-app", true);

      if ((dir != null) && dir.exists()) {
        TaskerLog.logInfo("SEW",
                          "setup app cache API at " +
                            dir.toString());

        ws.setAppCacheEnabled(true);

        if (WebViewCompat.supportsAppCacheSize()) {
          TaskerLog.logInfo("SEW",
                            "set app cache size (old API): 52428800 bytes");

          WebViewCompat.setAppCacheMaxSize(ws,
                                            10 * 1024 * 1024 * 5);
        }

        ws.setAppCachePath(dir.toString());
      } else {
        TaskerLog.logWarn("SEW",
                          "no cache dir for webview app cache API: " +
                            dir);
      }
    } else {
      ws.setAppCacheEnabled(false);
    }

    // Flag 6 acts only if DOM storage or databases are off. Where a database path is supported,
    // both are enabled only once a storage directory exists; elsewhere both are enabled directly.
    // A cleared flag turns both off.
    if (isParamFlag(6)) {
      if (!ws.getDomStorageEnabled()
            || !ws.getDatabaseEnabled()) {
        if (WebViewCompat.supportsDatabasePath()) {
          final File dir =
            FileUtil.getStorageDir("cache/webview-db", true);

          if ((dir != null) && dir.exists()) {
            TaskerLog.logInfo("SEW",
                              "setup DB API at " +
                                dir.toString());

            ws.setDatabaseEnabled(true);
            ws.setDomStorageEnabled(true);

            WebViewCompat
              .setDatabasePath(ws,
                                           dir.toString());
          } else {
            TaskerLog.logWarn("SEW",
                              "no cache dir for webview DB API: " +
                                dir);
          }
        } else {
          ws.setDatabaseEnabled(true);
          ws.setDomStorageEnabled(true);
        }
      }
    } else {
      ws.setDomStorageEnabled(false);
      ws.setDatabaseEnabled(false);
    }

    // The touch override applies only to interactive views on KitKat or later.
    if (allowInteraction) {
      if (FileUtil.getSdkVersion() >= Build
                            .VERSION_CODES.KITKAT) {
        wv.setOverrideTouches();
      }
    }

    setInteractive(allowInteraction);
  }

  public final void setMode(WebMode wm) {
    // Stores the ordinal, which currentMode turns back into a WebMode through WebMode.values().
    setParamInt(1, wm.ordinal());
  }

  @Override
  public final void attachListeners(ElementCallback sc,
                                     FilterRegistry eventSet) {
    final MyWebView wv = (MyWebView) getDisplay();

    final WebElementViewClient client =
      new WebElementViewClient(this, eventSet, sc);

    wv.setWebViewClient(client);
  }

  @Override
  public final void applyVariables(boolean listOnly,
                                   Set referenced,
                                   boolean allowOverwrite,
                                   boolean trim) {
    super.applyVariables(listOnly, referenced, allowOverwrite,
                         trim);

    // Only Direct mode with flag 3 set scans the literal source as script for variable references;
    // other modes rely on the base scan alone.
    if ((currentMode() == WebMode.Direct)
          && isParamFlag(3)) {
      JsInterpreter.scanCodeForVariables(getParamValue(2),
                                         referenced,
                                         listOnly,
                                         allowOverwrite, trim);
    }
  }

  @Override
  public final boolean matchesText(String wildCardImage,
                                   String str) {
    // False without a source; otherwise looks in the raw parameter 2 text for a variable reference
    // that matches the wildcard.
    return hasSource()
             ? VariableStore.containsVarRef(getParamValue(2),
                                            wildCardImage, true)
             : false;
  }

  public final boolean runAction(WebViewActionType wvat,
                                 String arg) {
    boolean result;

    // Returns false and logs when there is no display; otherwise it queues the action on the view
    // and returns true before the action has run.
    final MyWebView wv = (MyWebView) getDisplay();
    if (wv == null) {
      TaskerLog.logError("SEW", "sew: no display");
      result = false;
    } else {
      wv.post(new WebViewAction(this, wvat, wv, arg));
      result = true;
    }

    return result;
  }

  @Override
  public final String[] getParamValues(Resources res, int tag) {
    // Only tag 1 has fixed choices, the three strings from propertyResIds; any other tag gives
    // null.
    return (tag == 1)
             ? ResourceUtil
                 .getStrings(res, propertyResIds)
             : null;
  }

  public final boolean hasScrollView() {
    // Flag 4. When it is off, WebElementViewClient sends any link it does not stop to an outside
    // viewer.
    return isParamFlag(4);
  }

  public final void attachChromeClient(Context ctx) {
    // Does nothing until the element has a display; the client carries the element's name.
    if (hasDisplay()) {
      final WebChromeClientCommon wcc =
        new WebChromeClientCommon(ctx);
      wcc.setElementName(getName());

      final MyWebView wv = (MyWebView) getDisplay();
      wv.setWebChromeClient(wcc);
    }
  }

  public final void setUrl(String url) {
    // Stores raw text, not a normalised URI; in Uri mode, bind adds the scheme at load time
    // through withHttpScheme.
    setParamText(2, url);
  }

  @Override
  public final EventType[] getEvents() {
    return WebElement.eventTypes;
  }

  @Override
  public final int[] getArgIndices() {
    return WebElement.sizeCodes;
  }

  @Override
  protected final ElementDefinition getParamList() {
    return WebElement.defaultProperties;
  }

  @Override
  public final View getContentView() {
    return (MyWebView) getDisplay();
  }

  public final void setPendingFlag(boolean v) {
    setElementFlag(3, true);
  }

  /**
   * The name and version 2 must match the ones used by the PackedData constructor.
   */
  @Override
  public final PackedData packState(int flags) {
    PackedData tp = new PackedData("WebElement", 2);
    super.packTo(tp, flags);
    return tp;
  }

  /**
   * Events this element can fire; WebElementViewClient fires both.
   */
  private static final EventType[] eventTypes =
    {EventType.LinkClick, EventType.PageLoaded};
}
