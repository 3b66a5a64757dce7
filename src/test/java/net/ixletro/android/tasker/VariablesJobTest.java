package net.ixletro.android.tasker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VariablesJobTest {
    @Test
    public void variableSetInATaskIsReadBack() throws Exception {
        assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(547, "%Greeting", "hello"))));
        assertEquals("hello", TaskRuns.global("%Greeting"));
    }

    // Variable Query asks with its title; what is typed and accepted lands in the variable
    @Test
    public void variableQueryStoresWhatIsTyped() throws Exception {
        TaskRuns.start(TaskRuns.task(TaskRuns.action(595, "Your name?", "%Answer", 0, "", "", "", 30)));
        StringBuilder seen = new StringBuilder();
        StartApp.collect(TaskRuns.sceneShown().getWindow().getDecorView(), seen);
        assertTrue(seen.toString(), seen.toString().startsWith("Your name?\n"));
        ((EditTextElement) SceneManager.getScene("Variable Query").getElementByName("TextEdit1")).getEditText().setText("Ann");
        TaskRuns.tap("Variable Query", "Accept");
        assertEquals("Ann", TaskRuns.awaitGlobal("%Answer"));
    }

    // maths in Set, Add and Subtract, Convert, Clear; a non-numeric Add fails the task
    @Test
    public void numbersAreComputedConvertedAndCleared() throws Exception {
        assertNotNull(TaskRuns.run(TaskRuns.task(
                TaskRuns.action(547, "%Sum", "3+4*2", true),
                TaskRuns.action(888, "%Sum", 5),
                TaskRuns.action(890, "%Sum", 1),
                TaskRuns.action(547, "%Bytes", "2048"),
                TaskRuns.action(596, "%Bytes", 0, "%Kilo"),
                TaskRuns.action(547, "%Gone", "x"),
                TaskRuns.action(549, "%Gone"))));
        assertEquals("15", TaskRuns.global("%Sum"));
        assertEquals("2", TaskRuns.global("%Kilo"));
        assertNull(TaskRuns.global("%Gone"));

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        assertFalse(TaskRuns.run(TaskRuns.task(
                TaskRuns.action(547, "%Word", "abc"),
                TaskRuns.action(888, "%Word", 1),
                TaskRuns.action(547, "%After", "yes"))).getBooleanExtra("success", true));
        assertEquals("abc", TaskRuns.global("%Word"));
        assertNull(TaskRuns.global("%After"));
    }

    // Split makes an array (read back by index, and by a range from its end down), Join puts it
    // back with another joiner, Search Replace stores matches
    @Test
    public void splitJoinAndSearchReplace() throws Exception {
        assertNotNull(TaskRuns.run(TaskRuns.task(
                TaskRuns.action(547, "%Csv", "a,b,c"),
                TaskRuns.action(590, "%Csv", ","),
                TaskRuns.action(547, "%Third", "%Csv3"),
                TaskRuns.action(547, "%Back", "%Csv(3:1)"),
                TaskRuns.action(592, "%Csv", "-"),
                TaskRuns.action(598, "%Csv", "[ab]", false, false, false, "%Found", true, "x"))));
        assertEquals("c", TaskRuns.global("%Third"));
        assertEquals("c,b,a", TaskRuns.global("%Back"));
        assertEquals("x-x-c", TaskRuns.global("%Csv"));
        assertEquals("b", TaskRuns.global("%Found2"));
    }

    // an all-lower-case name stays in its task; %names in a value are expanded
    @Test
    public void localsStayInTheirTaskAndNamesExpand() throws Exception {
        assertNotNull(TaskRuns.run(TaskRuns.task(
                TaskRuns.action(547, "%who", "Bob"),
                TaskRuns.action(547, "%Msg", "Hi %who"))));
        assertEquals("Hi Bob", TaskRuns.global("%Msg"));
        assertNull(TaskRuns.global("%who"));
    }

    // %%name names the variable whose name %name holds, through two levels; a pointer that holds
    // no variable name leaves the text as written
    @Test
    public void indirectNamesResolveOrStayAsWritten() throws Exception {
        assertNotNull(TaskRuns.run(TaskRuns.task(
                TaskRuns.action(547, "%Ptr", "%Mid"),
                TaskRuns.action(547, "%Mid", "Target"),
                TaskRuns.action(547, "%%Ptr", "x"),
                TaskRuns.action(547, "%Bad", "no name"),
                TaskRuns.action(547, "%Out", "a %%Bad b"))));
        assertEquals("x", TaskRuns.global("%Target"));
        assertEquals("a %%Bad b", TaskRuns.global("%Out"));
    }
}
