package net.ixletro.android.tasker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class VariablesJobTest {
    @Test
    public void variableSetInATaskIsReadBack() throws Exception {
        assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(547, "%Greeting", "hello"))));
        assertEquals("hello", TaskRuns.global("%Greeting"));
    }
}
