/*
 * An activity that lists launchable activities, filtered by the package lists passed in its
 * intent, and returns the one tapped. The query result is cached in a static list shared by every
 * instance until reset clears it. onCreate filters that list into shown and a parallel list of
 * labels, so a tapped position indexes shown directly. The pick is returned as an AppArg holding
 * the package, class and label.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks an app: lists the launchable activities and returns the chosen one in extra "ssc", the
 * packed form of an AppArg.
 */
public class AppSelect extends Activity implements AdapterView.OnItemClickListener
{
	// launchable activities, kept between pickers until reset
	private static List apps = null;

	/**
	 * Kept per instance and in step with the adapter's labels.
	 */
	private final List shown = new ArrayList();

	/**
	 * Only requiredPackages, when given, are offered, and never the excludedPackages; every picker
	 * lists launchable activities, so the flags change nothing.
	 */
	public static Intent createIntent(boolean single, boolean withInfo, boolean multi, boolean withServices,
			boolean appInfo, boolean launchable, ArrayList requiredPackages, ArrayList excludedPackages)
	{
		Intent intent = new Intent();
		intent.setClassName("net.ixletro.android.tasker", AppSelect.class.getName());
		if (requiredPackages != null)
			intent.putStringArrayListExtra("req", requiredPackages);
		if (excludedPackages != null)
			intent.putStringArrayListExtra("excl", excludedPackages);
		return intent;
	}

	public static synchronized void reset()
	{
		// The next getApps call queries the PackageManager again.
		apps = null;
	}

	private static synchronized List getApps(PackageManager pm)
	{
		// Both methods synchronize on the class, so a reset cannot interleave with a query.
		if (apps == null)
		{
			Intent main = new Intent(Intent.ACTION_MAIN);
			main.addCategory(Intent.CATEGORY_LAUNCHER);
			apps = pm.queryIntentActivities(main, 0);
		}
		return apps;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PackageManager pm = getPackageManager();
		ArrayList required = getIntent().getStringArrayListExtra("req");
		ArrayList excluded = getIntent().getStringArrayListExtra("excl");
		List labels = new ArrayList();
		List all = getApps(pm);
		for (int i = 0; i < all.size(); i++)
		{
			ResolveInfo info = (ResolveInfo)all.get(i);
			String pkg = info.activityInfo.packageName;
			// A null list sets no limit. An empty required list shows nothing, and a package in
			// both lists is excluded.
			if ((required == null || required.contains(pkg)) && (excluded == null || !excluded.contains(pkg)))
			{
				shown.add(info);
				labels.add(String.valueOf(info.loadLabel(pm)));
			}
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		ResolveInfo info = (ResolveInfo)shown.get(position);
		AppArg app = new AppArg(info.activityInfo.packageName, info.activityInfo.name,
				String.valueOf(info.loadLabel(getPackageManager())));
		// Returns OK with the AppArg packed into a Bundle under ssc; backing out instead leaves
		// the activity's default cancelled result.
		setResult(RESULT_OK, new Intent().putExtra("ssc", app.serialize(0).toBundle()));
		finish();
	}
}
