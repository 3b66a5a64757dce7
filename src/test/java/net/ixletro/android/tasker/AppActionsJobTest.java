/*
 * Runs single-action tasks through TaskRuns under Robolectric and checks what each action did to
 * the shadowed Android services: which activity was started, which extras the home intent carried,
 * and which package the ActivityManager was asked to kill in the background. Each test builds a
 * task, runs it with TaskRuns.run, then reads the recorded effect from the application's or the
 * ActivityManager's shadow. Tests that run twice clear the broadcast and started-service records
 * between runs, so the second run's results are read on their own.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppActionsJobTest {

	@Test
	public void launchAppStartsItsActivity() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName cn = new ComponentName("org.example.notes", "org.example.notes.NotesActivity");
		// Registers the component with the shadow package manager, so the app being launched
		// exists during the run.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
		TaskAction launch = new TaskAction(20);
		launch.getAppArg(0).setApp(cn.getPackageName(), cn.getClassName(), "Notes");
		// Argument 1 holds a data URI, which must come back as the started intent's data string.
		launch.setStringArg(1, "content://notes/1");
		assertNotNull(TaskRuns.run(TaskRuns.task(launch)));
		// Robolectric queues started activities in order, and getNextStartedActivity takes the
		// oldest one, here the launch.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(cn, started.getComponent());
		assertEquals("content://notes/1", started.getDataString());
	}

	// go home: a page above 0 travels with the home intent, page 0 adds none
	@Test
	public void goHomeCarriesPageOnlyAboveZero() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(25, 2))));
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(2, home.getIntExtra("net.ixletro.android.tasker.extras.HOME_PAGE", 0));
		// Clearing these records does not touch the activity queue, but the first home intent has
		// already been taken, so the next getNextStartedActivity returns the one from the page-0
		// run.
		shadowOf(app).clearBroadcastIntents();
		shadowOf(app).clearStartedServices();
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(25, 0))));
		assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("net.ixletro.android.tasker.extras.HOME_PAGE"));
	}

	// kill app: a package is killed in the background; one named like Android's core is refused
	@Test
	public void killAppSparesAndroidCore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		TaskAction kill = new TaskAction(18);
		kill.getAppArg(0).setApp("org.example.notes", "org.example.notes.NotesActivity", "Notes");
		// The success extra is read with opposite defaults in the two runs: false here and true
		// below. Each assertion therefore passes only if the extra is actually set to the expected
		// value.
		assertTrue(TaskRuns.run(TaskRuns.task(kill)).getBooleanExtra("success", false));
		assertEquals("org.example.notes", shadowOf(am).getBackgroundPackage());
		shadowOf(app).clearBroadcastIntents();
		shadowOf(app).clearStartedServices();
		kill.getAppArg(0).setApp("acore", "acore.Main", "Core");
		assertFalse(TaskRuns.run(TaskRuns.task(kill)).getBooleanExtra("success", true));
		// The recorded background package is still the first one, so the refused package never
		// reached the ActivityManager.
		assertEquals("org.example.notes", shadowOf(am).getBackgroundPackage());
	}
}
