/*
 * Runs one-action tasks through TaskRuns against Robolectric's wifi, Bluetooth, settings and
 * activity shadows, and checks the device state each action leaves. Each test sets a known
 * starting state first, so its assertion can only pass if the action changed that state.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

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
public class SystemActionsJobTest {

	@Test
	public void wifiIsTurnedOn() throws Exception {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		// Action 425 with a true first argument turns wifi on; run gives null only when no
		// completion broadcast came.
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(425, true))));
		assertTrue(wm.isWifiEnabled());
	}

	// toggle (2) flips the current state
	@Test
	public void wifiToggleFlipsState() throws Exception {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		TaskAction toggle = new TaskAction(425);
		// The first argument is a bool arg set through its int value; starting from on, the toggle
		// must end off.
		toggle.getBoolArg(0).setIntValue(2);
		assertNotNull(TaskRuns.run(TaskRuns.task(toggle)));
		assertFalse(wm.isWifiEnabled());
	}

	@Test
	public void bluetoothIsTurnedOn() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.disable();
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(294, true))));
		assertTrue(adapter.isEnabled());
	}

	@Test
	public void settingsScreenIsOpened() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(240))));
		Intent started = shadowOf(app).getNextStartedActivity();
		// Action 240 starts an activity, and only its component class name is checked.
		assertEquals("com.android.settings.BatteryInfo", started.getComponent().getClassName());
	}

	// display timeout: hours, minutes and seconds are summed into milliseconds
	@Test
	public void displayTimeoutSumsFields() throws Exception {
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "screen_off_timeout", 60000);
		// Args 30, 2 and 1 are seconds, minutes and hours: 30*1000 + 2*60000 + 1*3600000 = 3750000
		// ms, replacing the 60000 set before.
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(812, 30, 2, 1))));
		assertEquals(3750000, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "screen_off_timeout"));
	}

	// display brightness: values below 20 are raised to 20 unless arg 1 allows them
	@Test
	public void brightnessFloorUnlessAllowed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Starting at 100 means a stored 20 can only come from the action's floor.
		Settings.System.putInt(app.getContentResolver(), "screen_brightness", 100);
		TaskRuns.run(TaskRuns.task(TaskRuns.action(810, 10)));
		assertEquals(20, Settings.System.getInt(app.getContentResolver(), "screen_brightness"));
		shadowOf(app).clearBroadcastIntents();
		shadowOf(app).clearStartedServices();
		// A true third value, arg 1 of the bool kind here, lets 10 through unchanged.
		TaskRuns.run(TaskRuns.task(TaskRuns.action(810, 10, true)));
		assertEquals(10, Settings.System.getInt(app.getContentResolver(), "screen_brightness"));
	}
}
