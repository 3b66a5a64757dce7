/*
 * Each page is inflated from the settings layout at its position, wired to the shared Settings
 * object and filled before it goes to the pager. Tab taps move the pager, and pager swipes select
 * the action bar tab. Because addTab adds each tab to the list and to the action bar in the same
 * order, a page index also serves as its tab index. The page count is the number of tabs added,
 * and release drops the references once the screen is done with them.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Pages the four settings tabs (Settings.settingsLayouts) and keeps the action bar tabs and the
 * pager on the same page. A page is set up and filled from the preferences when it is first made.
 */
final class SettingsPagerAdapter extends PagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
	private Activity activity;
	private Settings settings;
	private ViewPager pager;
	private final ArrayList<ActionBar.Tab> tabs = new ArrayList<ActionBar.Tab>();

	SettingsPagerAdapter(Activity activity, Settings settings, ViewPager pager)
	{
		this.activity = activity;
		this.settings = settings;
		this.pager = pager;
		pager.setAdapter(this);
		pager.addOnPageChangeListener(this);
	}

	final void addTab(ActionBar.Tab tab)
	{
		tab.setTabListener(this);
		tabs.add(tab);
		activity.getActionBar().addTab(tab, false);
		// Without this the pager keeps its old count and does not show the new tab's page.
		notifyDataSetChanged();
	}

	final void release()
	{
		pager.removeOnPageChangeListener(this);
		tabs.clear();
		// After this, onTabSelected does nothing, because it checks the pager for null.
		pager = null;
		settings = null;
		activity = null;
	}

	@Override
	public int getCount()
	{
		return tabs.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// instantiateItem returns the page view itself as its key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// The layout at this position must have a ScrollView as its root, or the cast fails.
		ScrollView layout = (ScrollView) activity.getLayoutInflater().inflate(Settings.settingsLayouts[position], container, false);
		container.addView(layout);

		settings.setLabels(layout);
		settings.setHelpListeners(layout);
		settings.initCheckBoxes(layout);
		Settings.collectToggledViews(settings, layout);

		switch (position) {
		case 0:
			Settings.initUiTab(settings, layout);
			settings.loadUiValues();
			// These positions are read after loading, so they hold the choices loaded from the
			// preferences.
			settings.initialLang = settings.langSpinner.getSelectedItemPosition();
			settings.initialOrientation = settings.orientationSpinner.getSelectedItemPosition();
			settings.initialDragMode = settings.dragModeSpinner.getSelectedItemPosition();
			settings.initialTheme = settings.themeSpinner.getSelectedItemPosition();
			listenTo(new Spinner[] { settings.langSpinner, settings.orientationSpinner, settings.dragModeSpinner, settings.themeSpinner });
			settings.updateLangDownloadButton();
			break;
		case 1:
			settings.initMonitorTab();
			settings.loadMonitorValues();
			settings.initialCustomPulldown = settings.customPulldownSpinner.getSelectedItemPosition();
			listenTo(new Spinner[] { settings.customPulldownSpinner });
			settings.addTimeWatchers();
			break;
		case 2:
			settings.initActionTab();
			settings.loadActionValues();
			break;
		// Position 3, and any position after it, is the misc tab.
		default:
			settings.initMiscTab();
			settings.loadMiscValues();
			settings.initialChangeTrack = settings.changeTrackSpinner.getSelectedItemPosition();
			listenTo(new Spinner[] { settings.changeTrackSpinner });
			break;
		}

		// Check boxes are loaded for every tab, after that tab's own setup.
		settings.loadCheckBoxValues();
		settings.colourDividers();

		// beginner mode hides the toggled views, as its check box does
		if (Settings.isBeginnerMode(settings.prefs))
			for (View v : settings.toggledViews)
				if (v != null) v.setVisibility(View.GONE);

		return layout;
	}

	// set after the values are loaded and their initial positions kept
	private void listenTo(Spinner[] spinners)
	{
		for (Spinner s : spinners) {
			s.setOnItemSelectedListener(settings);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// A page removed here is built and reloaded from the preferences again if the pager needs
		// it later.
		container.removeView((View) object);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		int i = tabs.indexOf(tab);
		// A tab that was not added here gives -1 and is ignored.
		if (i != -1 && pager != null) pager.setCurrentItem(i);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onPageSelected(int position)
	{
		activity.getActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}
}
