/*
 * Robolectric tests that drive the app's services and activities by hand. In the first test, a USB
 * device attached through USBHandler makes the monitor service run a profile's task. In the
 * second, a voice action opens VoiceProxy, the recognizer's results come back to ExecuteService,
 * and the waiting task goes on. Robolectric only records started services and activities, so each
 * test takes the next recorded intent and builds the component itself. It then loops the main
 * looper with short real sleeps until a result shows. The monitor kept in a field lets deliver
 * hand it later intents.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbVoiceJobTest {
    /**
     * Robolectric's application for the current test; its shadow queues the services and
     * activities started, which the tests drain.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set only by the USB test and null in the others, which is why stopMonitor checks it.
     */
    MonitorService monitor;

    // a monitor left running would go on checking the next test's profiles against its own states
    @After
    public void stopMonitor() {
        if (monitor != null)
            monitor.onDestroy();
    }

    @Test
    public void attachedStorageDeviceActivatesItsProfile() throws Exception {
        // The profile and its task are saved before Main is set up, and the monitor is built from
        // the service that Main's setup queued.
        DataStore data = DataStore.getForEditing(app);
        TaskerProfile profile = data.addProfileToProject(app, 0);
        ProfileContext usb = new ProfileContext(150);
        usb.setType(4);
        usb.setIntArg(0, 10);
        profile.putItem(usb);
        Task task = TaskRuns.task(TaskRuns.action(547, "%Plugged", "yes"));
        task.setName("Plugged");
        data.addTaskToProject(task, 0);
        profile.setTaskId(0, task.getTaskId());
        data.save(app);
        Robolectric.buildActivity(Main.class).setup().pause();
        // startCommand returns the controller and get gives the service instance, kept so deliver
        // can reuse it.
        monitor = Robolectric.buildService(MonitorService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        deliver();

        // Only the device's presence matters here; its field values are not checked by the test.
        UsbDevice stick = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 8, 6, 80, "Maker", "Stick", "1.0",
                new UsbConfiguration[0], "7", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        // Registers the device with permission already granted, so the handler can see it in the
        // device list.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(stick, true);
        // Starts USBHandler with the attach intent, as the system would on plugging in.
        Robolectric.buildActivity(USBHandler.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup();
        // Polls for up to 100 rounds of 50 ms, about five seconds. Each round hands out queued
        // service starts, then runs the main looper. It stops early once %Plugged reads yes.
        for (int i = 0; i < 100 && !"yes".equals(TaskRuns.global("%Plugged")); i++) {
            deliver();
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("yes", TaskRuns.global("%Plugged"));
    }

    // hands the services started meanwhile their intents
    private void deliver() {
        Intent start;
        // Drains the queue until it is empty. Each ExecuteService intent gets a fresh service.
        // MonitorService intents go to the one monitor, so the states it holds carry over. Intents
        // for any other component are dropped.
        while ((start = shadowOf(app).getNextStartedService()) != null)
            if (ExecuteService.class.getName().equals(start.getComponent().getClassName()))
                Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 1);
            else if (MonitorService.class.getName().equals(start.getComponent().getClassName()))
                monitor.onStartCommand(start, 0, 1);
    }

    @Test
    public void spokenWordsReachTheWaitingTask() throws Exception {
        // A recognizer activity with the speech intent filter, so the voice action finds somewhere
        // to send the request.
        ComponentName recognizer = new ComponentName("org.example.speech", "org.example.speech.Listen");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognizer,
                new IntentFilter("android.speech.action.RECOGNIZE_SPEECH"));
        String voice = VariableStore.nameForIndex(90);
        ExecuteService.runTaskWithList(app, TaskRuns.task(TaskRuns.action(903, "Say it", 0, 2, 60), TaskRuns.action(547, "%Heard", voice)), null, null, true);
        // The controller is kept so that the later reply intent reaches this same service instance
        // rather than a new one.
        ServiceController service = Robolectric.buildService(ExecuteService.class, shadowOf(app).getNextStartedService());
        service.create().startCommand(0, 1);

        // Waits up to about five seconds for the running action to start its activity.
        Intent proxy = null;
        for (int i = 0; i < 100 && proxy == null; i++) {
            ShadowLooper.idleMainLooper();
            proxy = shadowOf(app).getNextStartedActivity();
            Thread.sleep(50);
        }
        // VoiceProxy built from that intent records the recognizer request it makes for a result.
        VoiceProxy voiceProxy = Robolectric.buildActivity(VoiceProxy.class, proxy).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(voiceProxy).getNextStartedActivityForResult();
        // The prompt passed on is the action's first argument.
        assertEquals("Say it", asked.intent.getStringExtra("android.speech.extra.PROMPT"));
        // Two candidate phrases are returned, as a recognizer would list alternatives.
        shadowOf(voiceProxy).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                "android.speech.extra.RESULTS", new ArrayList(Arrays.asList("lights on", "light son"))));
        // Skips other started services until the one with the RECCY action, which carries the
        // results back.
        Intent reccy;
        do
            reccy = shadowOf(app).getNextStartedService();
        while (!"net.ixletro.android.tasker.RECCY".equals(reccy.getAction()));
        service.withIntent(reccy).startCommand(0, 2);
        // Both candidates are stored, joined with a comma in their returned order.
        assertEquals("lights on,light son", TaskRuns.global(voice));
        // the task waited for the answer before its next action
        assertNotNull(TaskRuns.waitDone(app));
        assertEquals("lights on,light son", TaskRuns.global("%Heard"));
    }

    // with no recognizer installed the action fails and nothing is asked for
    @Test
    public void noRecognizerStartsNoVoiceProxy() throws Exception {
        // TaskRuns.run runs the task to its end before the check.
        TaskRuns.run(TaskRuns.task(TaskRuns.action(903, "Say it", 0, 2, 60)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
