/*
 * Edits the settings used to export project 0 as a standalone app. The settings are package name,
 * version, map key, start scene, minimum API level, enabled flag, features, permissions and
 * required plugins. The project arrives as encoded bytes under "d", from the saved instance state
 * if any, otherwise from the intent. onCreate fills argument rows plus an extras container of
 * tagged rows. saveAndExit validates the rows, builds a KidData from them and the container's "f"
 * and "p" rows, and returns it as RESULT_OK with the packed bytes under "b". If the package name
 * changed from a previously stored one, it first asks for confirmation.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

public class KidConfig extends HasArgsEdit {
	/**
	 * Code below uses rows by index: 0 package name, 1 version name, 2 map key, 3 start scene, 4
	 * advanced toggle, 5 minimum version, 6 enabled flag.
	 */
	protected static final ArgDefinition DEFINITION = new ArgDefinition(6, 1, 1673, "t:1", 0, -1, 828, 1, 744, "t:1", 0, -1,
			35, 1, 424, "let:1:?", 0, -1, 1642, 1, 1308, "m:1", 0, -1, 1454, 3, 627, "", 0, -1, -1, 0, 1365, "", 0, -1,
			978, 3, 722, "", 0, -1, 1010);

	Project project;
	DataStore data;
	/**
	 * Whether the project itself needs external-storage write permission; saveAndExit uses it to
	 * decide whether to keep that permission in the added list.
	 */
	private boolean hasStoragePerm;
	/**
	 * Holds help, feature, permission, edit and plugin rows; saveAndExit reads back only the rows
	 * tagged "f" or "p".
	 */
	LinearLayout container;

	private void addHelpRow(LayoutInflater inflater, int labelRes, final int helpRes) {

		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.arg_label_with_help, null);

		TextView tv = (TextView) v.findViewById(R.id.label);
		tv.setText(ResourceUtil.getString(KidConfig.this, labelRes));
		container.addView(v);

		ImageView ib = (ImageView) v.findViewById(R.id.button_help);

		ib.setOnClickListener(new PairClickListener(this, labelRes, helpRes));
	}

	/**
	 * The row tag marks the row's kind for saveAndExit, and the label's tag holds the key stored
	 * with the checkbox state. A null tag leaves the row read-only at save time.
	 */
	private void addFeatureRow(LayoutInflater inflater, String tag, String id, String text, boolean isChecked, boolean enabled) {
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.kid_feature_row, null);

		TextView tv = (TextView) v.findViewById(R.id.feature_label);
		CheckBox cb = (CheckBox) v.findViewById(R.id.feature_checkbox);

		tv.setText(text);
		if (null != id)
			tv.setTag(id);
		if (null != tag)
			v.setTag(tag);

		cb.setChecked(isChecked);
		cb.setEnabled(enabled);

		container.addView(v);
	}

	/**
	 * Lists the project's scenes sorted alphabetically, with icons, for choosing the start scene.
	 */
	void selectStartScene() {
		ArrayList scenes = data.getProjectScenes(getPackageManager(), project).getSorted(-2, SceneSort.Alpha);
		ListPickerDialog.newInstanceWithTitleRes(this, new StartSceneSelectListener(this), 618)
				.setNamesAndItems(data.getNames(scenes), data.getIcons(scenes)).show(this);
	}

	// the choice button of the minimum version row: pick an API level from 14 up to this device's
	void handleAction(final int argNo) {
		// On API level 21 this gives eight choices, "14" to "21"; below API level 15 the max keeps
		// a single choice, "14".
		String [] levels = new String[Math.max(1, Build.VERSION.SDK_INT - 13)];
		for (int i = 0; i < levels.length; i++)
			levels[i] = String.valueOf(14 + i);
		ListPickerDialog.newInstanceWithTitleRes(this, new Handler() {
			public void handleMessage(Message msg) {
				FileUtil.setText(argEdits[argNo], msg.getData().getString("text"));
			}
		}, DEFINITION.getLabel(argNo)).setNames(levels).show(this);
	}

	void setSavedResult(KidData md) {
		// The caller receives the packed KidData under "b", the counterpart of the "d" input.
		setResult(RESULT_OK, new Intent().putExtra("b", md.serialise(0).pack()));
	}

	void setAdvancedVisible(boolean visible) {
		int visibility = (visible ? View.VISIBLE : View.GONE);

		// Rows from index 5 onward are the advanced ones, together with the whole extras
		// container.
		for (int i = 5; i < DEFINITION.count(); i++)
			argRows[i].setVisibility(visibility);

		container.setVisibility(visibility);

		// Saved so onCreate restores the same view next time.
		FileUtil.getStatePreferences(this).edit().putBoolean("kadv", visible).commit();
	}

	/**
	 * Errors are checked in order: package name rules, start scene existence, a required map key,
	 * then minimum version. The first failure shows its error and builds nothing.
	 */
	private boolean saveAndExit() {
		boolean ok = true;

		KidData md = null;

		if (validateArgs(this, DEFINITION)) {

			String projectName = FileUtil.getText(argEdits[0]);
			String featuresText = FileUtil.getText(argEdits[2]);
			String sceneName = FileUtil.getText(argEdits[3]);

			int minVersion = FileUtil.parseIntSafe(FileUtil.getText(argEdits[5]));
			int sceneId = data.getSceneId(sceneName);

			boolean projectNameOk = true;

				// The name must be lowercase letters, digits, dots and underscores, start with a
				// letter, and have no empty segment or leading or trailing dot; names under
				// net.ixletro are refused. "com.example.app" passes, "com..app" and "Com.app"
				// fail.
				projectNameOk =
					projectName.matches("^[\\.a-z0-9_]+$") &&
					projectName.matches("^[a-z].*") &&
					!projectName.matches(".*\\.\\..*") &&
					!projectName.startsWith("net.ixletro") &&
					!projectName.startsWith(".") &&
					!projectName.endsWith(".");

				if (projectNameOk) {
					// needs at least two parts, none of them all numeric
					String[] projectNameParts = projectName.split(Pattern.quote("."));
					if (projectNameParts.length < 2) {
						projectNameOk = false;
					} else {
						for (String p: projectNameParts)
							if (p.matches("^[0-9]+$")) {
								projectNameOk = false;
								break;
							}
					}
				}

			if (!projectNameOk) {

				FileUtil.showError
					(this,
					 1883
					);

	    	} else if (!project.hasScene(sceneName)) {
				FileUtil.showError
					(this,
					 1589 // scene id not found
					);
	    	} else if (ok && data.usesFeature(0, ProjectFeature.MAP) && featuresText.length() == 0) {
	        	FileUtil.showError(this, 961, new Object[] {ResourceUtil.getString(this, DEFINITION.getLabel(2))});
	    	} else if (minVersion < 14) {
	    		FileUtil.showError(this, 408,
	    				new Object[] {ResourceUtil.getString(this, DEFINITION.getLabel(5)), 14});
			} else {
				md = new KidData();
				md.setPackageName(projectName);
				md.setVersionName(FileUtil.getText(argEdits[1]));
				md.setMinVersion(minVersion);
				md.setLaunchId(sceneId);
				md.setEnabledFlag(argChecks[6].isChecked());

				if (featuresText.length() > 0)
					md.setMapKey(featuresText);

				{
					// keep the existing ID if present
					KidData oldMd = project.getKidData();
					// Carries over the stored version number so it is not lost on each save.
					if (null != oldMd)
						md.setVersionNumber(oldMd.getVersionNumber());
				}

				// Walks the extras rows in display order; untagged help, plugin and
				// required-permission rows are skipped.
				for (int i = 0; i < container.getChildCount(); i++) {
					View row = container.getChildAt(i);

					String tag = (String)row.getTag();
					if ("f".equals(tag)) { // feature
						CheckBox cb = (CheckBox) row.findViewById(R.id.feature_checkbox);

						String permission = (String)(((TextView)row.findViewById(R.id.feature_label)).getTag());

						md.putFeature(permission, cb.isChecked());
					} else if ("p".equals(tag)) { // permission
						String feature = ((EditText)row.findViewById(R.id.edittext)).getText().toString();
						if (!TextUtils.isEmpty(feature)) {

							// The storage permission typed by the user is kept when the app is
							// enabled or the project itself needs it; otherwise it is dropped.
							if (!("android.permission.WRITE_EXTERNAL_STORAGE".equals(feature)
								&& !md.isEnabled()) || hasStoragePerm)
									md.addPerm(feature);
						}
					}
				}
			}

        }

		if (ok && null != md) {

			// A conflict is flagged only when a package name was stored before and the new one
			// differs; a first save never prompts.
			boolean possibleIdConflict = false;
			KidData oldMd = project.getKidData();
			if (null != oldMd && null != oldMd.getPackageName()) {
				if (!TextUtils.equals(md.getPackageName(), oldMd == null ? null : oldMd.getPackageName())) {
					possibleIdConflict = true;
				}
			}

			if (possibleIdConflict) {
				ok = false;
				// The result is not set here; the handler gets both old and new data to decide
				// after the user answers.
				PromptDialog.showResource(this,
						new ResultHandler(this, md, oldMd),
							536
				);
			}
			else {
				setSavedResult(md);
				finish();
			}
        }

		TaskerLog.debug("KidConfig", "saveAndExit: ok: " + ok + " haveData: " + (null != md));
		return ok;
	}
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}
	public void onClick(View cb) {}
	
	public void onCreate(Bundle savedInstanceState) {
		super.createWithLayout(savedInstanceState, R.layout.arglist);

		{   
			MyScrollView scroller = (MyScrollView) findViewById(R.id.content_scroller);
			setScroller( scroller );
		}

		{
			initArgs(DEFINITION.count(), 66603);
		}

		container = (LinearLayout) findViewById(R.id.extras_container);

		// After recreation the saved state holds the current data; onSaveInstanceState writes it
		// under the same key "d".
		byte[] bytes;
		if (savedInstanceState != null) {
			bytes = savedInstanceState.getByteArray("d");
		}
		else {
			Intent intent = getIntent();
			bytes = intent.getByteArrayExtra("d");
		}

		data = new DataStore();
		data.load(this, "KidConfig", Bytes.decode(bytes));
		project = data.getProject(0);

		boolean useMap = data.usesFeature(0, ProjectFeature.MAP);
		for (int i = 0; i < DEFINITION.count(); i++) {
            String label = ResourceUtil.getString(this, DEFINITION.getLabel(i));

			int vis = View.GONE;
			int checkboxVis = View.GONE;
			boolean hint = false;
			// Type 0 fields are numeric with at most ten characters; type 1 are single-line text;
			// type 3 show only a checkbox; any other type keeps its edit field hidden.
			switch (DEFINITION.getType(i)) {
				case 0:
					argEdits[i].setLines(1);
					argEdits[i].setFilters(new InputFilter[] {  new InputFilter.LengthFilter(10) });
					argEdits[i].setInputType(InputType.TYPE_CLASS_NUMBER);
                    vis = View.VISIBLE;
					hint = false;
					break;
				case 1:
					argEdits[i].setLines(1);
					vis = View.VISIBLE;
					// The hint marking a field optional is shown on non-mandatory text rows,
					// except the map key row, which has its own rule in saveAndExit.
					hint = (i != 2) && !ParamBits.isMandatory(DEFINITION.getSpec(i));
					break;
				case 3:
					checkboxVis = View.VISIBLE;
					break;
			}

			argEdits[i].setHint(hint ? ResourceUtil.getString(this, 726) : "");

			argLabels[i].setText(label);
			argLabels[i].setVisibility(View.VISIBLE);
			argEdits[i].setVisibility(vis);
			argButtons[i].setVisibility(View.GONE);
			argChecks[i].setVisibility(checkboxVis);

			setupArg(i);
        }

		argChecks[4].setOnClickListener(new ToggleClickListener(this));

        argButtons[3].setVisibility(View.VISIBLE);
        argButtons[3].setOnClickListener(new ActionClickListener(this));

        argButtons[5].setVisibility(View.VISIBLE);
        argButtons[5].setOnClickListener(new SetValueClickListener(this));

		// The map key row is shown only for projects using the map feature.
		argRows[2].setVisibility(useMap ? View.VISIBLE : View.GONE);

		KidData md = project.getKidData();

		if (null == md)
			md = new KidData();

		argChecks[6].setChecked(md.isEnabled());

		if (null != md.getPackageName())
			FileUtil.setText(argEdits[0], md.getPackageName());

		if (md.hasVersionName())
			FileUtil.setText(argEdits[1], md.getDisplayVersion());

		if (useMap && md.hasMapKey())
			FileUtil.setText(argEdits[2], md.getMapKey());

		// Older stored values below 14 are raised to 14, so the field starts valid.
		FileUtil.setText(argEdits[5], String.valueOf(Math.max(md.getMinVersion(), 14)));

        setTitle(ResourceUtil.getString(this, 1470, new Object[] {project.getName() + " [" + md.getVersionNumber() +  "]"}));

		{
			// With no stored or known start scene, a project with exactly one scene defaults to
			// it; otherwise the field starts empty.
			String startSceneName = data.getSceneName(md.getLaunchId());
			if (null == startSceneName) {
				if (1 == data.getSceneCount())
					startSceneName = (String) project.getSceneNames().get(0);
				else
					startSceneName = "";
			}

			FileUtil.setText(argEdits[3], startSceneName);
		}

		// With only one scene to choose, the row is hidden but still holds the name, so validation
		// passes.
		if (data.getSceneChoiceCount() == 1)
			argRows[3].setVisibility(View.GONE); // hide start scene row

		final LayoutInflater inflater = LayoutInflater.from(this);

		// Run before reading features, permissions and plugins, which are all derived from the
		// prepared data.
		data.prepare();

		{   
			Set<String> features = ManifestInfo.getFeatures(data, md.isEnabled());
			if (features.size() > 0) {
				addHelpRow(inflater, 550, 246); // features
				for(String permission: features) {
					// The label drops the feature name's first 17 characters, capitalises it and
					// turns dots into spaces; the full name stays in the label tag.
					String stub = Util.capitalise(permission.substring(17));
					stub = stub.replace('.', ' ');
					// A feature with no stored choice starts checked.
					boolean featSet = md.hasFeature(permission) ?
							md.getFeature(permission) : true;
					boolean featEnabled = true;
					addFeatureRow(inflater, "f", permission, stub, featSet, featEnabled);
				}
			}
		}

		{
			Set<String> permissions = ManifestInfo.getPermissions(data, false);
			// Measured before the enabled flag adds the storage permission, so it reflects only
			// the project's own need.
			hasStoragePerm = permissions.contains("android.permission.WRITE_EXTERNAL_STORAGE");
			if (md.isEnabled())
				permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
			if (permissions.size() > 0) {
				addHelpRow(inflater, 1637, 1933);
				for(String permission: permissions) {
					String stub = permission.startsWith("android.permission.") ?
						permission.substring(19) : permission;
					// These rows are untagged and disabled: shown for information, never saved.
					addFeatureRow(inflater, null, permission, stub, true, false);
				}
			}
		}

		{   
			// permissions - additional
			addHelpRow(inflater, 470, 631);

			// each permission is tagged with "p"
			if (md.hasPerms())
				for (String permission: (Set<String>) md.getPerms())
					addEditRow(inflater, "p", permission, -1);

			// The plus row stays last in the container; its listener inserts new editable
			// permission rows.
			final ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.button_plus_row, null);
			ImageButton ib = (ImageButton) vg.findViewById(R.id.button_plus);
			ib.setOnClickListener(new AddViewClickListener(this, vg, inflater));
			container.addView(vg);
		}

		{
			// plugins
			getPackageManager();
			// Required plugins are listed by name only, as untagged read-only rows.
			Collection<String> plugins = data.getNeededPlugins(false).values();
			if (plugins.size() > 0) {
				addHelpRow(inflater, 55, 1859);
            	for (String p : plugins)
					addFeatureRow(inflater, null, null, p, true, false);
            }
		}

        finishArgs(this, DEFINITION);

        final SharedPreferences prefs = FileUtil.getStatePreferences(this);

		// Runs after finishArgs so the restored advanced state has the last say on row visibility.
		boolean adv = prefs.getBoolean("kadv", false);
		argChecks[4].setChecked(adv);
		setAdvancedVisible(adv);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
		return createMenu(menu, 363, -1);
    }

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean val = true;

        // Cancel leaves without setting a result; Up goes through the same save path as Back.
        if (item.getItemId() == MENU_CANCEL)
			finish();
		else if (item.getItemId() == android.R.id.home)
			saveAndExit();
		else
			val = handleMenuItem(item, null, "appcreation.html");

		return val;
	}

	/**
	 * A position of -1 appends the row, as when restoring stored permissions. Any other position
	 * inserts it there and focuses it for typing.
	 */
	public void addEditRow(LayoutInflater inflater, String groupTag, String content, int insertPos) {
		final LinearLayout v = (LinearLayout) inflater.inflate(R.layout.edittext_minus_row, null);

		EditText et = (EditText) v.findViewById(R.id.edittext);
		ImageView ib = (ImageButton) v.findViewById(R.id.button_minus);

		ib.setVisibility(View.VISIBLE);
		ib.setOnClickListener(new RemoveViewClickListener(this, v));

		et.setHint(ResourceUtil.getString(this, 726));

		FileUtil.setText(et, content);

		if (null != groupTag)
			v.setTag(groupTag);

		if (-1 == insertPos) {
			container.addView(v);
		} else {
			container.addView(v, insertPos);
			et.requestFocus();
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves only the data store; the form's field contents are not part of it.
		outState.putByteArray("d", Bytes.encode(data.serialise(0).pack(0)));

	}

	/**
	 * Back saves instead of discarding. If validation fails or a confirmation is pending, the
	 * activity stays open.
	 */
	@Override public void onBackPressed() {
		saveAndExit();
	}

	@Override public void onDestroy() {
		super.onDestroy();

		project = null;
		data = null;
		container = null;
	}
}
