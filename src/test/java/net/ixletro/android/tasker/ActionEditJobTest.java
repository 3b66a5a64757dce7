/*
 * Robolectric tests that drive the action editor as a user would. Each test stores a task and
 * opens it in MacroEdit, then clicks an action row. It starts ActionEdit from the intent MacroEdit
 * asked to launch, edits widgets, and presses back to accept. The action comes back from the
 * result intent's "actisss" bundle and is checked. A refusal shows as three things together: the
 * activity is not finishing, there is no result, and the latest toast starts with the expected
 * message.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActionEditJobTest {
    /**
     * Robolectric's application, used as the context for the store and for string lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // stores a task of the actions and opens the action at row as a click in the task editor does
    private ActionEdit open(int row, TaskAction... actions) {
        Task task = TaskRuns.task(actions);
        task.setName("Args");
        // The task goes into project 0 of the editing store and is saved, so MacroEdit, started
        // with the task's id under "tid", finds it.
        DataStore store = DataStore.getForEditing(app);
        store.addTaskToProject(task, 0);
        store.save(app);
        MacroEdit editor = Robolectric.buildActivity(MacroEdit.class, new Intent(app, MacroEdit.class).putExtra("tid", task.getTaskId())).setup().get();
        // The action list is taken as the second child of task_edit_view, so this depends on that
        // layout's child order.
        ListView list = (ListView) ((ViewGroup) editor.findViewById(R.id.task_edit_view)).getChildAt(1);
        // Without a real layout pass the list has no row views; populateItems builds them so
        // getChildAt(row) is not null.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
        // The intent MacroEdit started for a result is taken from the shadow and replayed to build
        // the ActionEdit under test.
        return Robolectric.buildActivity(ActionEdit.class, shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
    }

    private static void accept(ActionEdit edit) {
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static TaskAction result(ActionEdit edit) {
        // Checking that the activity is finishing first makes an unexpected refusal fail here, not
        // on a null result intent.
        assertTrue(edit.isFinishing());
        return new TaskAction(new PackedData(shadowOf(edit).getResultIntent().getBundleExtra("actisss")));
    }

    // accepting is refused with a message that starts with the expected text, and gives no result
    private static void assertRefused(ActionEdit edit, String message) {
        accept(edit);
        assertFalse(edit.isFinishing());
        assertNull(shadowOf(edit).getResultIntent());
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast text is the assertion message, so a failure shows what was actually said.
        assertTrue(toast, toast.startsWith(message));
    }

    @Test
    public void changedArgumentsComeBackInTheAction() {
        // The first action only pushes the edited one to row 1, which lets the test check that
        // "actionindex" comes back as 1.
        ActionEdit edit = open(1, new TaskAction(545), TaskRuns.action(523, "Old", "Body", null, 5, false, 3));
        ((android.widget.CheckBox) edit.findViewById(R.id.label_checkbox)).setChecked(true);
        ((EditText) edit.findViewById(R.id.label_edittext)).setText("notify");
        edit.argEdits[0].setText("Title");
        edit.argSeekers[3].setProgress(42);
        edit.argCheckBoxes[4].setChecked(true);
        // Progress 0 is expected back as 1 below, so this argument's value is not the raw seeker
        // progress.
        edit.argSeekers[5].setProgress(0);
        accept(edit);

        TaskAction action = result(edit);
        assertEquals(1, shadowOf(edit).getResultIntent().getIntExtra("actionindex", -1));
        assertEquals(523, action.getCode());
        assertEquals("notify", action.getLabel());
        assertEquals("Title", action.getStringArg(0).getValue());
        // Argument 1 is left alone and must keep its stored "Body".
        assertEquals("Body", action.getStringArg(1).getValue());
        assertEquals(42, action.getIntArg(3).getValue());
        assertTrue(action.getBoolArg(4).isChecked());
        assertEquals(1, action.getIntArg(5).getValue());
    }

    // a scene name must name a stored scene; spinners give their positions
    @Test
    public void sceneAndSpinnerArguments() {
        Scene scene = new Scene();
        // The scene is only added to the editing store and never saved before the editor checks
        // the name.
        scene.setName("Pad");
        DataStore.getForEditing(app).addSceneToProject(scene, 0);
        // Action 47 starts with the scene name "Nope", which no stored scene has, so the first
        // accept is refused with string 1347 naming it.
        ActionEdit edit = open(0, TaskRuns.action(47, "Nope", 0, 10, 10, 0, "a", "b"));
        assertRefused(edit, ResourceUtil.getString(app, 1347, "Nope"));

        edit.argEdits[0].setText("Pad");
        edit.argSpinners[1].setSelection(1);
        edit.argSpinners[4].setSelection(1);
        accept(edit);
        TaskAction action = result(edit);
        assertEquals("Pad", action.getStringArg(0).getValue());
        assertEquals(1, action.getIntArg(1).getValue());
        assertEquals(1, action.getIntArg(4).getValue());
    }

    // a mandatory text may not be empty; a number given as a variable needs a well-formed name
    @Test
    public void emptyTextAndBadVariableNameAreRefused() {
        ActionEdit edit = open(0, TaskRuns.action(523, "", "Body", null, 5, false, 3));
        assertRefused(edit, ResourceUtil.getString(app, 961, ""));

        edit.argEdits[0].setText("Title");
        // Switching argument 3 to variable mode makes its text a variable name. "%9bad" is
        // refused, and "%count" is then kept as the argument's variable name.
        edit.argVarToggleButtons[3].performClick();
        edit.argEdits[3].setText("%9bad");
        assertRefused(edit, app.getString(R.string.err_bad_variable_arg, ""));

        edit.argEdits[3].setText("%count");
        accept(edit);
        assertEquals("%count", result(edit).getIntArg(3).getVarName());
    }

    // the name of the variable that an action sets needs its %
    @Test
    public void variableNameWithoutPercentIsRefused() {
        ActionEdit edit = open(0, TaskRuns.action(547, "no percent", "1"));
        assertRefused(edit, ResourceUtil.getString(app, 740, "no percent"));

        edit.argEdits[0].setText("%total");
        accept(edit);
        assertEquals("%total", result(edit).getStringArg(0).getValue());
    }

    // an anchor needs a label that no other action of the task has
    @Test
    public void labelMustBeGivenAndUnique() {
        TaskAction other = new TaskAction(545);
        other.setLabel("top");
        // Row 1 is action 300 with no label, so it is refused first with string 64. The label
        // "top" is then refused with 1007 because the first action already uses it.
        ActionEdit edit = open(1, other, new TaskAction(300));
        assertRefused(edit, ResourceUtil.getString(app, 64, ""));

        ((EditText) edit.findViewById(R.id.label_edittext)).setText("top");
        assertRefused(edit, ResourceUtil.getString(app, 1007, "top"));

        ((EditText) edit.findViewById(R.id.label_edittext)).setText("end");
        accept(edit);
        assertEquals("end", result(edit).getLabel());
    }

    // a menu needs an item, which the list builder's new button adds
    @Test
    public void menuWithoutItemsIsRefused() {
        // The item list argument is empty, so accepting is refused with string 1026.
        ActionEdit edit = open(0, TaskRuns.action(551, "Colours", "Pick", "", 30));
        assertRefused(edit, ResourceUtil.getString(app, 1026));

        // One press of the new button adds exactly one item, which comes back as one subtask.
        edit.findViewById(R.id.button_new).performClick();
        accept(edit);
        assertEquals(1, result(edit).getSubTasks().size());
    }

    // a condition needs both sides
    @Test
    public void incompleteConditionIsRefused() {
        ActionEdit edit = open(0, TaskRuns.action(547, "%a", "1"));
        // In the first condition row, child 0 is the left side; it is filled while the right side
        // stays empty.
        ViewGroup row = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.conditions_layout)).getChildAt(0);
        ((EditText) row.getChildAt(0)).setText("%a");
        assertRefused(edit, app.getString(R.string.err_incomplete_condition));
    }

    // the picker's row that shows the text is chosen, and its result fed back as Android does
    private static void pick(ActionEdit edit, android.view.View button, Class<? extends Activity> kind, String text) {
        button.performClick();
        Intent request = shadowOf(edit).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(kind, request).setup().get();
        ListView rows = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        int row = 0;
        // The scan has no bound, so a picker that lists no row containing the text makes this fail
        // with an error rather than an assertion.
        while (!rows.getItemAtPosition(row).toString().contains(text))
            row++;
        rows.performItemClick(null, row, row);
        // The picker's result code and intent are handed to ActionEdit as the platform would
        // deliver them to onActivityResult.
        shadowOf(edit).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    // an app argument needs an app, picked in AppSelect; an icon is picked in ImageSelect
    @Test
    public void appAndIconComeFromTheirPickers() throws Exception {
        ComponentName clock = new ComponentName("org.example.clock", "org.example.clock.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // A fake activity with a MAIN/LAUNCHER filter is registered so the app picker has a
        // launchable app to list.
        packages.addActivityIfNotPresent(clock);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(clock, launcher);
        // The reset runs after the package is registered and before the picker is opened.
        AppSelect.reset();

        ActionEdit edit = open(0, new TaskAction(18));
        // The refusal text is argument 0's label, a space, then string 878.
        assertRefused(edit, edit.argLabels[0].getText() + " " + ResourceUtil.getString(app, 878));
        pick(edit, edit.argIcons[0], AppSelect.class, "org.example.clock");
        accept(edit);
        assertEquals("org.example.clock", result(edit).getAppArg(0).getPackageName());

        // A second task is opened through the same path to check the icon argument on its own.
        edit = open(0, TaskRuns.action(523, "Title", "Body"));
        pick(edit, edit.argIcons[2], ImageSelect.class, "cust_warning");
        accept(edit);
        assertEquals("cust_warning", result(edit).getIconArg(2).getName());
    }
}
