package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorJobTest {
    final Application app = RuntimeEnvironment.getApplication();
    MonitorService monitor;

    // a monitor left running would go on checking the next test's profiles against its own states
    @After
    public void stopMonitor() {
        if (monitor != null)
            monitor.onDestroy();
    }

    // a stored profile of the contexts, its entry task setting %Entered to yes and its exit task to no
    void storeProfile(ContextBase... contexts) {
        DataStore data = DataStore.getForEditing(app);
        TaskerProfile profile = data.addProfileToProject(app, 0);
        for (ContextBase c : contexts)
            profile.putItem(c);
        for (int slot = 0; slot < 2; slot++) {
            Task task = TaskRuns.task(TaskRuns.action(547, "%Entered", slot == 0 ? "yes" : "no"));
            task.setName(slot == 0 ? "Enter" : "Leave");
            data.addTaskToProject(task, 0);
            profile.setTaskId(slot, task.getTaskId());
        }
        data.save(app);
    }

    // leaving Main starts the monitor, which checks the profiles at once
    void leaveMain() {
        Robolectric.buildActivity(Main.class).setup().pause();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), start.getComponent().getClassName());
        monitor = Robolectric.buildService(MonitorService.class, start).create().startCommand(0, 1).get();
    }

    // hands the services started meanwhile their intents; gives the number of task runs among them
    int deliver() {
        int runs = 0;
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null)
            if (ExecuteService.class.getName().equals(start.getComponent().getClassName())) {
                Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 1);
                runs++;
            } else
                monitor.onStartCommand(start, 0, 1);
        return runs;
    }

    String await(String name, String wanted) throws InterruptedException {
        for (int i = 0; i < 100 && !wanted.equals(TaskRuns.global(name)); i++) {
            deliver();
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return TaskRuns.global(name);
    }

    static ProfileContext displayOn() {
        ProfileContext display = new ProfileContext(123);
        display.setType(4);
        display.setIntArg(0, 1);
        return display;
    }

    @Test
    public void displayStateRunsEntryThenExitTask() throws Exception {
        storeProfile(displayOn());
        leaveMain();
        assertEquals("yes", await("%Entered", "yes"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("no", await("%Entered", "no"));
    }

    // a power profile wanting USB follows the battery's plug, AC not counting
    @Test
    public void usbPowerRunsEntryThenExitTask() throws Exception {
        ProfileContext power = new ProfileContext(10);
        power.setType(4);
        power.setIntArg(0, 2);
        storeProfile(power);
        leaveMain();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1));
        ShadowLooper.idleMainLooper();
        assertEquals(0, deliver());
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2));
        assertEquals("yes", await("%Entered", "yes"));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
        assertEquals("no", await("%Entered", "no"));
    }

    // a state told by one broadcast for on and another for off
    @Test
    public void dreamingRunsEntryThenExitTask() throws Exception {
        ProfileContext dreaming = new ProfileContext(175);
        dreaming.setType(4);
        storeProfile(dreaming);
        leaveMain();
        app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        assertEquals("yes", await("%Entered", "yes"));
        app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
        assertEquals("no", await("%Entered", "no"));
    }

    // the event fires the entry task only when a task sets the variable to a matching value
    @Test
    public void variableSetEventRunsEntryTask() throws Exception {
        TaskerEvent event = new TaskerEvent(3050);
        event.setArgString(0, "%Mode");
        event.setArgString(1, "on");
        storeProfile(event);
        leaveMain();
        ExecuteService.runTaskWithList(app, TaskRuns.task(TaskRuns.action(547, "%Mode", "off")), null, null, true);
        await("%Mode", "off");
        TaskRuns.waitDone(app);
        assertEquals(0, deliver());
        assertNull(TaskRuns.global("%Entered"));
        ExecuteService.runTaskWithList(app, TaskRuns.task(TaskRuns.action(547, "%Mode", "on")), null, null, true);
        assertEquals("yes", await("%Entered", "yes"));
    }
}
