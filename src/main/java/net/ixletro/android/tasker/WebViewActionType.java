package net.ixletro.android.tasker;

/**
 * Operations of the web element action, run on the view by WebViewAction; the action stores the
 * ordinal.
 */
public enum WebViewActionType {
	GoBack, GoForward, Reload, StopLoading, LoadURL, ClearCache, ClearHistory,
	ZoomIn, ZoomOut, ShowZoomControls, PageUp, PageDown, PageTop, PageBottom, Find, FindNext
}
