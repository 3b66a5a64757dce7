/*
 * Checks the run log: a task run through TaskRuns writes its lines to the log file only while the
 * lEnable preference is on.
 */
package net.ixletro.android.tasker;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RunLogJobTest {
    // with the run log on (Settings' "lEnable"), a run leaves its queue, action and exit lines
    @Test
    public void aRunIsWrittenToTheRunLog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit, not apply, so the setting is already stored when the run reads it.
        FileUtil.getPrefs(app).edit().putBoolean("lEnable", true).commit();
        Task task = TaskRuns.task(TaskRuns.action(547, "%Logged", "yes"));
        task.setName("Logged");
        assertNotNull(TaskRuns.run(task));

        // The log lines are matched by task name, so the name set above picks out this run.
        String log = TaskerLog.readLogFile();
        assertTrue(log.contains("Running Logged"));
        assertTrue(log.contains("Action Logged"));
        assertTrue(log.contains("ExitOK Logged"));
    }

    // with the run log off nothing is written
    @Test
    public void theRunLogIsWrittenOnlyWhileItIsOn() throws Exception {
        Task task = TaskRuns.task(TaskRuns.action(547, "%Quiet", "yes"));
        task.setName("Quiet");
        assertNotNull(TaskRuns.run(task));
        // No preference is written in this test, so the run leaves no line naming the task.
        assertFalse(TaskerLog.readLogFile().contains("Quiet"));
    }
}
