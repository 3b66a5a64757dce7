package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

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
		String path = intent.getStringExtra("path");
		// a downloaded guide of the chosen language comes before the built-in English pages
		File langDir = getLanguageDir(LanguageUtil.getLanguage(FileUtil.getPrefs(this)));
		if (langDir != null && new File(langDir, path).exists())
			view.loadUrl("file://" + new File(langDir, path).getPath());
		else
			view.loadUrl("file:///android_asset/" + path);
	}

	// the folder of a language's downloaded user guide; null for English, whose guide is in the
	// assets, for a language that has no guide, and when no storage is mounted
	public static File getLanguageDir(String locale)
	{
		if (locale.equals("en") || !LanguageUtil.hasUserGuide(locale))
			return null;
		return FileUtil.getStorageDir("userguide/" + locale, true);
	}

	// a guide starts at the page of the same name as the built-in one
	public static String getIndexFileName(Resources res, String locale)
	{
		return "index.html";
	}

	/**
	 * Fetches the language's guide as a zip from the server that the "guideServer" setting names,
	 * <server>/<locale>.zip, and unpacks it into the language folder. The end, failed or not, is
	 * broadcast to the settings screen. False when there is no folder or no server to ask.
	 */
	public static boolean startDownload(Settings settings, final String locale)
	{
		final File dir = getLanguageDir(locale);
		final String server = FileUtil.getPrefs(settings).getString("guideServer", "");
		if (dir == null || server.length() == 0)
			return false;
		final Context context = settings.getApplicationContext();
		new Thread(new Runnable() {
			public void run()
			{
				File zip = new File(dir, locale + ".zip");
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(server + "/" + locale + ".zip").openConnection();
					try {
						conn.setConnectTimeout(15000);
						conn.setReadTimeout(30000);
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK
								&& FileUtil.copyStream(conn.getInputStream(), new FileOutputStream(zip)))
							StringEncoder.unzip(zip, dir, null);
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					TaskerLog.logException("HTMLView", "download " + locale, e);
				}
				zip.delete();
				context.sendBroadcast(new Intent(ResourceUtil.getString(context, 1018, new Object[]{})).setPackage(context.getPackageName()));
			}
		}).start();
		return true;
	}

	public static ProgressDialog makeDownloadDialog(Settings settings)
	{
		ProgressDialog dialog = new ProgressDialog(settings);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setMessage(ResourceUtil.getString(settings, R.string.download));
		dialog.show();
		return dialog;
	}
}
