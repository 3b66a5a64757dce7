/*
 * Runs tasks of media actions through TaskRuns and ExecuteService, then checks the shadow audio
 * manager, text-to-speech engine, media player, USB manager and media recorder they touch. Players
 * created during a run are captured through ShadowMediaPlayer's create listener. ExecuteService's
 * static recorder and mediaPlayer are read or replaced directly, and next clears recorded intents
 * between the runs of one test.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaActionsJobTest {

	// each volume code sets its own stream
	@Test
	public void volumeCodesSetTheirStreams() throws Exception {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// Each code gets a different value, so two codes writing the same stream would show up as
		// a wrong level.
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(303, 3), TaskRuns.action(306, 4), TaskRuns.action(308, 5))));
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void speakSaysTheText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Marks Locale.US as available to the shadow speech engine.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		ExecuteService.runTaskWithList(app, TaskRuns.task(TaskRuns.action(559, "good morning", "default")), null, null, true);
		// The started service is built and started by hand from the intent the app recorded.
		Robolectric.buildService(ExecuteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// the speech engine reports that it is ready
		for (int i = 0; i < 100 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++)
			Thread.sleep(50);
		// The loop above waits at most 100 × 50 ms = 5 s for an engine to exist. onInit(SUCCESS)
		// is then called on its listener by hand.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertNotNull(TaskRuns.waitDone(app));
		assertEquals("good morning", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	// say: a pitch variable that holds no number fails the action
	@Test
	public void speakWithANonNumericPitchFails() throws Exception {
		TaskAction say = TaskRuns.action(559, "good morning", "default");
		// The pitch argument is bound to %Pitch, which the first action sets to the text high.
		say.getIntArg(3).setVariable("%Pitch");
		// With a default of true, only an explicit false success passes.
		assertFalse(TaskRuns.run(TaskRuns.task(TaskRuns.action(547, "%Pitch", "high"), say)).getBooleanExtra("success", true));
	}

	// music play: a file the player can open plays and stop releases the player; a missing file fails
	@Test
	public void musicPlayAndStop() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
		// An empty file makes the path exist. Its media info, 60000 ms with no preparation delay,
		// lets the shadow player prepare it.
		new FileOutputStream(song).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.toString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// A one-element array, so the lambda can store the shadow of the player the action
		// creates.
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		assertTrue(TaskRuns.run(TaskRuns.task(TaskRuns.action(445, song.toString()))).getBooleanExtra("success", false));
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		next(app);
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(449))));
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
		next(app);
		// A path with no file and no media info must report success false.
		assertFalse(TaskRuns.run(TaskRuns.task(TaskRuns.action(445, song.toString() + ".gone"))).getBooleanExtra("success", true));
	}

	// the device's sounds: one internal ringtone, "Chime"
	public static class Sounds extends TaskRuns.QueryProvider {
		@Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			// Builds a cursor with exactly the requested columns: _id holds 1 and any other column
			// holds Chime. Only URIs containing internal get the row, so external queries come
			// back empty.
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++)
				row[i] = projection[i].equals("_id") ? (Object) 1 : "Chime";
			if (uri.toString().contains("internal"))
				c.addRow(row);
			return c;
		}
	}

	// ringtone: the named ringtone of the chosen type plays on the chosen stream
	@Test
	public void ringtonePlaysOnItsStream() throws Exception {
		// Registers Sounds under the authority media, so the ringtone lookup reads its rows.
		Robolectric.setupContentProvider(Sounds.class, "media");
		// The id 1 matches the _id that Sounds returns for Chime.
		Uri chime = Uri.parse("content://media/internal/audio/media/1");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime.toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		assertTrue(TaskRuns.run(TaskRuns.task(TaskRuns.action(192, 0, "Chime", AudioManager.STREAM_ALARM))).getBooleanExtra("success", false));
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		assertEquals(DataSource.toDataSource(chime.toString()), player[0].getDataSource());
		assertEquals(AudioManager.STREAM_ALARM, player[0].getTheAudioStreamType());
	}

	// MIDI: the score plays on an attached USB MIDI device
	@Test
	public void midiScorePlaysOnTheUsbDevice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Class 1 with subclass 3 is the USB audio class's MIDI streaming interface. It has one
		// bulk OUT endpoint with 64-byte packets.
		UsbInterface midi = new UsbInterface(0, 0, "MIDI", 1, 3, 0);
		midi.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "MIDI", 0, 50);
		config.setInterfaces(new UsbInterface[] { midi });
		UsbDevice keys = new UsbDevice.Builder("/dev/bus/usb/001/003", 1, 3, 0, 0, 0, "Maker", "Keys", "1.0",
				new UsbConfiguration[] { config }, "8", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
		// true grants permission for the device, so the action is allowed to open it.
		shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(keys, true);
		assertTrue(TaskRuns.run(TaskRuns.task(TaskRuns.action(156, "", 0, 10, "C D E"))).getBooleanExtra("success", false));
	}

	// record: the recorder writes the file under the chosen format's extension from the chosen source
	@Test
	public void recordStartsTheRecorderOnTheFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(TaskRuns.run(TaskRuns.task(TaskRuns.action(455, "memo.mp4", 1, 0, 0, 0))).getBooleanExtra("success", false));
		// recorder is a private static of ExecuteService, so it is read by reflection.
		MediaRecorder recorder = ReflectionHelpers.getStaticField(ExecuteService.class, "recorder");
		// The expected path keeps the name memo but ends in .3gp instead of .mp4, and the audio
		// source must be 1.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "memo.3gp").toString(), shadowOf(recorder).getOutputPath());
		assertEquals(1, shadowOf(recorder).getAudioSource());
	}

	// record: a recorder that fails to prepare is released; the music that plays goes on
	@Test
	public void aFailedRecordingLeavesTheMusicPlaying() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaPlayer music = new MediaPlayer();
		ExecuteService.mediaPlayer = music;
		// Plants a recorder whose prepare throws IOException in the static field.
		ReflectionHelpers.setStaticField(ExecuteService.class, "recorder", new MediaRecorder() {
			@Override public void prepare() throws IOException { throw new IOException("mic busy"); }
		});
		// The run must still end. Afterwards the player must be the same object and the recorder
		// field must be null.
		assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(455, "memo.mp4", 1, 0, 0, 0))));
		assertSame(music, ExecuteService.mediaPlayer);
		assertNull(ReflectionHelpers.getStaticField(ExecuteService.class, "recorder"));
		// mediaPlayer is static, so it is cleared for the tests that follow.
		ExecuteService.mediaPlayer = null;
	}

	private static void next(Application app) {
		// Empties the app's recorded broadcasts and started services, so the next run starts with
		// no leftover intents.
		shadowOf(app).clearBroadcastIntents();
		shadowOf(app).clearStartedServices();
	}
}
