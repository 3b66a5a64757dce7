/*
 * Tests the task editor, MacroEdit, against tasks saved through DataStore.getForEditing. storeTask
 * saves a named task in project 0 and returns its id. Each test opens MacroEdit, either from
 * Main's task tab or directly with the id in the "tid" extra. It then drives the action list, its
 * long-click row menu, ActionEdit or the properties dialog. Results of child activities are handed
 * back by hand with receiveResult. Every test reads the task back from the store only after the
 * editor has been closed with back or finish.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskEditJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // a named task of the given actions in the data store; returns its id
    private int storeTask(TaskAction... actions) {
        Task task = TaskRuns.task(actions);
        task.setName("Edit me");
        DataStore store = DataStore.getForEditing(app);
        store.addTaskToProject(task, 0);
        store.save(app);
        return task.getTaskId();
    }

    private static ListView actionList(MacroEdit editor) {
        // The action list is the second child of the task_edit_view layout; a change to that
        // layout's child order breaks this cast.
        return (ListView) ((ViewGroup) editor.findViewById(R.id.task_edit_view)).getChildAt(1);
    }

    // a long click on the row, then the item of the menu it opens
    private static void chooseFromRowMenu(MacroEdit editor, int row, int item) {
        ListView list = actionList(editor);
        // The row index is passed as both the position and the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static int[] codes(Task task) {
        // Collects the codes in list order, so a reordering can be compared as one Arrays.toString
        // string.
        int[] codes = new int[task.getActionCount()];
        for (int i = 0; i < codes.length; i++)
            codes[i] = task.getAction(i).getCode();
        return codes;
    }

    @Test
    public void actionPickedByCategoryAndNameIsAddedToTheStoredTask() {
        int taskId = storeTask();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.getActionBar().getTabAt(EntityType.Task.ordinal()).select();
        ListView tasks = (ListView) main.findViewById(R.id.list);
        shadowOf(tasks).populateItems();
        // The stored task is expected as the first row of the task tab; populateItems makes the
        // rows exist before getChildAt reads one.
        tasks.performItemClick(tasks.getChildAt(0), 0, 0);
        // The row click starts MacroEdit with a plain start, so it is taken as the next started
        // activity.
        MacroEdit editor = Robolectric.buildActivity(MacroEdit.class, shadowOf(app).getNextStartedActivity()).setup().get();

        editor.findViewById(R.id.add_action_button).performClick();
        // The add button started ActionEdit for a result; addAction picks category 120, then
        // action 547, types the two text args and hands the result back.
        TaskRuns.addAction(editor, 120, 547, "%greeting", "hello");
        // The store is read only after the editor is left.
        editor.onBackPressed();

        Task stored = DataStore.getForEditing(app).getTask(taskId);
        assertEquals(1, stored.getActionCount());
        assertEquals(547, stored.getAction(0).getCode());
        assertEquals("%greeting", stored.getAction(0).getStringArg(0).getValue());
        assertEquals("hello", stored.getAction(0).getStringArg(1).getValue());
    }

    // the row menu: move up, move down (neither past an end), delete, disable
    @Test
    public void rowMenuReordersDeletesAndDisablesActions() {
        int taskId = storeTask(new TaskAction(545), new TaskAction(547), new TaskAction(548), new TaskAction(549));
        MacroEdit editor = Robolectric.buildActivity(MacroEdit.class, new Intent(app, MacroEdit.class).putExtra("tid", taskId)).setup().get();

        // Starting from [545, 547, 548, 549]: row 1 up gives [547, 545, 548, 549]; row 0 up and
        // row 3 down change nothing; row 2 down gives [547, 545, 549, 548]; deleting row 0 gives
        // [545, 549, 548]; disabling row 1 turns off 549.
        chooseFromRowMenu(editor, 1, 0);
        chooseFromRowMenu(editor, 0, 0);
        chooseFromRowMenu(editor, 3, 1);
        chooseFromRowMenu(editor, 2, 1);
        chooseFromRowMenu(editor, 0, 2);
        chooseFromRowMenu(editor, 1, 3);
        editor.finish();

        Task stored = DataStore.getForEditing(app).getTask(taskId);
        assertEquals("[545, 549, 548]", java.util.Arrays.toString(codes(stored)));
        assertTrue(stored.getAction(0).isEnabled());
        assertFalse(stored.getAction(1).isEnabled());
    }

    // an action edited from its row replaces that row; a cancelled edit changes nothing
    @Test
    public void editedActionReplacesItsRowAndCancelKeepsIt() {
        int taskId = storeTask(new TaskAction(545), new TaskAction(548));
        MacroEdit editor = Robolectric.buildActivity(MacroEdit.class, new Intent(app, MacroEdit.class).putExtra("tid", taskId)).setup().get();
        ListView list = actionList(editor);
        shadowOf(list).populateItems();

        // Clicking row 1 starts the action editor for a result.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // A cancelled result with no data comes back first and must leave row 1 as it was.
        shadowOf(editor).receiveResult(request, Activity.RESULT_CANCELED, null);
        // The same request is then opened for real, so this edit applies to row 1's action.
        ActionEdit actionEdit = Robolectric.buildActivity(ActionEdit.class, request).setup().get();
        actionEdit.argEdits[0].setText("%Done");
        actionEdit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The editor's result code and intent are handed to MacroEdit as the platform would when
        // it finishes.
        shadowOf(editor).receiveResult(request, shadowOf(actionEdit).getResultCode(), shadowOf(actionEdit).getResultIntent());
        editor.finish();

        Task stored = DataStore.getForEditing(app).getTask(taskId);
        // Codes unchanged: the edit replaced row 1 rather than adding a row.
        assertEquals("[545, 548]", java.util.Arrays.toString(codes(stored)));
        assertEquals("%Done", stored.getAction(1).getStringArg(0).getValue());
    }

    // the collision choices include running both copies (2); stay awake is a check box
    @Test
    public void taskPropertiesAreKept() {
        int taskId = storeTask(new TaskAction(545));
        MacroEdit editor = Robolectric.buildActivity(MacroEdit.class, new Intent(app, MacroEdit.class).putExtra("tid", taskId)).setup().get();

        // A long click on the run button opens a menu whose first item leads to the properties
        // dialog; idling the looper lets that dialog show before getLatestDialog reads it.
        editor.findViewById(R.id.run_button).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        AlertDialog properties = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) properties.findViewById(R.id.collision_spinner)).setSelection(2);
        ((CheckBox) properties.findViewById(R.id.stay_awake_checkbox)).setChecked(true);
        // The positive button stores the choices; collision choice 2 reads back through
        // getRetryCount.
        properties.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        editor.finish();

        Task stored = DataStore.getForEditing(app).getTask(taskId);
        assertEquals(2, stored.getRetryCount());
        assertTrue(stored.isStayAwake());
    }
}
