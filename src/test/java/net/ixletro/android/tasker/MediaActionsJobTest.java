package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaActionsJobTest {

	// each volume code sets its own stream
	@Test
	public void volumeCodesSetTheirStreams() throws Exception {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(303, 3), TaskRuns.action(306, 4), TaskRuns.action(308, 5))));
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void speakSaysTheText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ExecuteService.runTaskWithList(app, TaskRuns.task(TaskRuns.action(559, "good morning", "default")), null, null, true);
		Robolectric.buildService(ExecuteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// the speech engine reports that it is ready
		for (int i = 0; i < 100 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++)
			Thread.sleep(20);
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertNotNull(TaskRuns.waitDone(app));
		assertEquals("good morning", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	// music play: a file the player can open plays and stop releases the player; a missing file fails
	@Test
	public void musicPlayAndStop() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
		new FileOutputStream(song).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.toString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		assertTrue(TaskRuns.run(TaskRuns.task(TaskRuns.action(445, song.toString()))).getBooleanExtra("success", false));
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		next(app);
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(449))));
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		next(app);
		assertFalse(TaskRuns.run(TaskRuns.task(TaskRuns.action(445, song.toString() + ".gone"))).getBooleanExtra("success", true));
	}

	// record: the recorder writes the file under the chosen format's extension from the chosen source
	@Test
	public void recordStartsTheRecorderOnTheFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(TaskRuns.run(TaskRuns.task(TaskRuns.action(455, "memo.mp4", 1, 0, 0, 0))).getBooleanExtra("success", false));
		MediaRecorder recorder = ReflectionHelpers.getStaticField(ExecuteService.class, "recorder");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "memo.3gp").toString(), shadowOf(recorder).getOutputPath());
		assertEquals(1, shadowOf(recorder).getAudioSource());
	}

	private static void next(Application app) {
		shadowOf(app).clearBroadcastIntents();
		shadowOf(app).clearStartedServices();
	}
}
