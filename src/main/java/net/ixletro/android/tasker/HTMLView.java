package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows an HTML page of the app's assets, such as a help page. The title id, when not -1, gives
 * the window title.
 */
public class HTMLView extends Activity
{
	public static void show(Activity activity, String path, int titleId, HtmlMode mode)
	{
		Intent intent = new Intent(activity, HTMLView.class);
		intent.putExtra("path", path);
		intent.putExtra("title", titleId);
		intent.putExtra("mode", mode.toString());
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int titleId = intent.getIntExtra("title", -1);
		if (titleId != -1)
			setTitle(ResourceUtil.getString(this, titleId));
		WebView view = new WebView(this);
		setContentView(view);
		view.loadUrl("file:///android_asset/" + intent.getStringExtra("path"));
	}
}
