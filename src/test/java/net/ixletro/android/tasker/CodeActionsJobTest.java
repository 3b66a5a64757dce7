/*
 * Runs tasks that mix code actions with variable-set steps, then reads the resulting global
 * variables through TaskRuns.global. The checks cover a JavaScript snippet, a shell command's
 * outputs and exit code, and a Java method call's result.
 */
package net.ixletro.android.tasker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CodeActionsJobTest {
    @Test
    public void javaScriptletSetsVariablesTheTaskReadsOn() throws Exception {
        assertNotNull(TaskRuns.run(TaskRuns.task(
                TaskRuns.action(547, "%base", "6"),
                TaskRuns.action(129, "var answer = base * 7; setGlobal('JsSeen', 'yes');", "", false, 45),
                TaskRuns.action(547, "%Answer", "%answer"))));
        assertEquals("yes", TaskRuns.global("%JsSeen"));
        // The lowercase %base reaches the script as base, and 6 times 7 gives 42 in answer; the
        // next step copies %answer into %Answer so it can be read after the run.
        assertEquals("42", TaskRuns.global("%Answer"));
    }

    @Test
    public void shellStoresOutputErrorsAndCodeAndAFailedExitStopsTheTask() throws Exception {
        TaskRuns.run(TaskRuns.task(
                TaskRuns.action(123, "echo hi; echo oops >&2; exit 3", 10, false, "%ShOut", "%ShErr", "%ShRc"),
                TaskRuns.action(547, "%After", "ran")));
        assertEquals("hi", TaskRuns.global("%ShOut"));
        assertEquals("oops", TaskRuns.global("%ShErr"));
        assertEquals("3", TaskRuns.global("%ShRc"));
        // %After stays unset because exit code 3 ended the task before its second action ran.
        assertNull(TaskRuns.global("%After"));
    }

    // an argument may be a variable, expanded before it is read as a value
    @Test
    public void javaFunctionResultLandsInTheVariable() throws Exception {
        TaskRuns.run(TaskRuns.task(TaskRuns.action(547, "%Num1", "12"),
                TaskRuns.action(664, "%Max", "java.lang.Math", "max{int}(int, int)", "%Num1", "30")));
        // %Num1 expands to 12, so max(12, 30) yields 30.
        assertEquals("30", TaskRuns.global("%Max"));
    }
}
