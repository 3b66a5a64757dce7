package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Vibrator;
import android.widget.GridView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertActionsJobTest {

	private static List<Notification> posted() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void notifyPostsNotification() throws Exception {
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(523, "Hello", "world"))));
		assertEquals(1, posted().size());
		assertEquals("Hello", posted().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("world", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	// a title already shown reuses its notification; a new title gets a new one
	@Test
	public void notifySameTitleReplacesOtherTitleAdds() throws Exception {
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(523, "A", "one"),
				TaskRuns.action(523, "A", "two"), TaskRuns.action(523, "B", "three"))));
		assertEquals(2, posted().size());
	}

	// torch: the camera's flash is put in torch mode and the torch reads as on
	@Test
	public void torchTurnsOn() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(511, true))));
		assertTrue(TorchController.isTorchOn(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void flashShowsToastLongWhenAsked() throws Exception {
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(548, "hi %Who", true))));
		assertEquals("hi %Who", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void vibrateRunsVibratorForTheDuration() throws Exception {
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(61, 300))));
		Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(v).getMilliseconds());
	}

	@Test
	public void vibratePatternIsParsedAndPlayedOnce() throws Exception {
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(62, "0,100,200,300"))));
		Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] { 0, 100, 200, 300 }, shadowOf(v).getPattern());
		assertEquals(-1, shadowOf(v).getRepeat());
	}

	// the popup shows the action's title and text; a tap on the text closes it and the task goes on
	@Test
	public void popupShowsTitleAndTextAndATapClosesIt() throws Exception {
		TaskRuns.start(TaskRuns.task(TaskRuns.action(550, "Hello", "world", "", "", 30), TaskRuns.action(547, "%Popped", "yes")));
		SceneActivity shown = TaskRuns.sceneShown();
		StringBuilder seen = new StringBuilder();
		StartApp.collect(shown.getWindow().getDecorView(), seen);
		assertEquals("Hello\nworld\n", seen.toString());
		TaskRuns.tap("Popup", "Text1");
		assertEquals("yes", TaskRuns.awaitGlobal("%Popped"));
		assertTrue(shown.isFinishing());
	}

	// a menu of the action's three items, each setting %Colour: a tap on the second runs its
	// action, the menu ends and the task goes on
	@Test
	public void menuShowsTheActionsItemsAndATapRunsTheItemsAction() throws Exception {
		TaskRuns.start(TaskRuns.task(colourMenu(30), TaskRuns.action(547, "%After", "%Colour")));
		SceneActivity shown = TaskRuns.sceneShown();
		StringBuilder seen = new StringBuilder();
		StartApp.collect(shown.getWindow().getDecorView(), seen);
		assertEquals("Colours\nRed\nGreen\nBlue\n", seen.toString());

		GridView list = (GridView) SceneManager.getScene("Menu").getElementByName("Menu").getDisplay();
		list.getAdapter().getView(1, null, list).performClick();
		TaskRuns.runSentTask();
		assertEquals("green", TaskRuns.awaitGlobal("%After"));
		assertTrue(shown.isFinishing());
	}

	// a menu that times out with its third item selected runs that item's action as it ends
	@Test
	public void menuEndingWithASelectedItemRunsItsAction() throws Exception {
		TaskAction menu = colourMenu(1);
		menu.getListHelper().selectIgnoreMode(2);
		TaskRuns.start(TaskRuns.task(menu));
		TaskRuns.sceneShown();
		for (int i = 0; i < 100 && SceneManager.exists("Menu"); i++)
			Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		TaskRuns.runSentTask();
		assertEquals("blue", TaskRuns.awaitGlobal("%Colour"));
	}

	// a Menu action as the list builder makes it, with items Red, Green and Blue that set %Colour
	private static TaskAction colourMenu(int timeout) {
		TaskAction menu = TaskRuns.action(551, "Colours", "", "", timeout);
		menu.initListHelper(RuntimeEnvironment.getApplication(), LayoutStyle.Standard);
		for (String colour : new String[] { "Red", "Green", "Blue" }) {
			ListElement2 items = menu.getListHelper();
			items.addNewItem();
			items.getItem(items.getItemCount() - 1).setLabel(colour);
			items.getItem(items.getItemCount() - 1).setAction(TaskRuns.action(547, "%Colour", colour.toLowerCase()));
		}
		return menu;
	}

	// a 1000 Hz beep of 200 ms crosses zero twice a cycle: about 400 times
	@Test
	public void beepPlaysToneAndCompletes() throws Exception {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));
		Intent done = TaskRuns.run(TaskRuns.task(TaskRuns.action(171, 1000, 200, 50, 0)));
		assertTrue(done.getBooleanExtra("success", false));
		byte[] b = pcm.toByteArray();
		int crossings = 0, last = 0;
		for (int i = 0; i + 1 < b.length; i += 2) {
			int v = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
			if (v != 0 && last != 0 && (v > 0) != (last > 0))
				crossings++;
			if (v != 0)
				last = v;
		}
		assertEquals(400, crossings, 10);
	}
}
