/*
 * Shows a created scene in its own activity, looked up by the name in the intent. onCreate picks
 * the theme from the scene's window type before the activity is set up, builds the scene's
 * display, sizes or flags the window, and then records itself in a static map from scene name to
 * activity. close takes an entry out of that map and finishes that activity on its UI thread;
 * onDestroy removes its own entry only if the map still points at it. Key-up events are offered to
 * the scene before the default handling.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts a created scene that a task shows as a dialog or as a full activity. The scene's type
 * picks the theme; keys go to the scene first. SceneManager's hide and destroy close it.
 */
public class SceneActivity extends MyActivity
{
	static final String EXTRA_NAME = "sname";
	static final String EXTRA_WIDTH = "width";
	static final String EXTRA_HEIGHT = "height";

	// the activity showing each scene, by scene name
	private static final Map shown = new HashMap();

	private Scene scene;

	@Override
	protected void onCreate(Bundle state)
	{
		String name = getIntent().getStringExtra(EXTRA_NAME);
		scene = (name == null) ? null : SceneManager.getScene(name);
		ActivityWindowType type = (scene == null) ? null : scene.getSceneType();
		boolean dialog = type != null && !Scene.isActivityFullType(type);
		boolean noTitle = dialog || type == ActivityWindowType.ActivityFullWindowNoTitle || type == ActivityWindowType.ActivityFullDisplayNoTitle;
		// The theme is chosen before super.onCreate and setContentView so that it applies to the
		// window; with no scene the type is null, the plain theme is used and the activity
		// finishes just below.
		setTheme(dialog ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar :
				noTitle ? android.R.style.Theme_DeviceDefault_NoActionBar : android.R.style.Theme_DeviceDefault);
		super.onCreate(state);
		if (type == null) {
			TaskerLog.logWarn("SA", "no scene to show: " + name);
			finish();
			return;
		}

		setTitle(name);
		setContentView(SceneManager.buildDisplay(this, scene));
		if (type == ActivityWindowType.ActivityFullDisplay || type == ActivityWindowType.ActivityFullDisplayNoTitle)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else if (dialog) {
			// The width and height extras are percentages of the scene's size, 100 when absent: a
			// 400 by 300 scene with width 50 gives a 200 by 300 window, and integer division
			// rounds down.
			getWindow().setLayout(scene.getWidth() * getIntent().getIntExtra(EXTRA_WIDTH, 100) / 100,
					scene.getHeight() * getIntent().getIntExtra(EXTRA_HEIGHT, 100) / 100);
			if (type == ActivityWindowType.DialogDimBehind)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			else if (type == ActivityWindowType.DialogBlurBehind)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		// A later activity for the same scene name replaces the earlier one in the map.
		synchronized (shown) { shown.put(name, this); }
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only key-up events are offered to the scene; when it handles one, the default dispatch
		// is skipped, while key-down events always take the default path.
		if (scene != null && event.getAction() == KeyEvent.ACTION_UP && scene.handleKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy()
	{
		synchronized (shown) {
			// Checking that the entry is this activity keeps an older activity that is being
			// destroyed from removing the entry of a newer one showing the same scene.
			if (scene != null && shown.get(scene.getName()) == this)
				shown.remove(scene.getName());
		}
		super.onDestroy();
	}

	// finishes the activity showing the named scene; false when no activity shows it
	static boolean close(String name)
	{
		final SceneActivity activity;
		// Removing under the lock makes a second close for the same name return false; finish is
		// posted with runOnUiThread so close can be called off the UI thread.
		synchronized (shown) { activity = (SceneActivity) shown.remove(name); }
		if (activity == null)
			return false;
		activity.runOnUiThread(new Runnable() {
			public void run() { activity.finish(); }
		});
		return true;
	}
}
