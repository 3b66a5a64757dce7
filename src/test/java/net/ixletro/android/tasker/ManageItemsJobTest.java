/*
 * Drives Main's menus, name popups and list pickers as a user would: adding, renaming, cloning,
 * deleting, sorting, importing and exporting tasks, scenes, profiles and projects. It then reads
 * DataStore.getInstance to check what was stored. The helpers take the newest window as the name
 * popup, pick menu items by an enum's ordinal, and pick entries from the latest dialog's list.
 * Some tests fill DataStore.getForEditing before Main starts, and the toast count shows how many
 * names were refused.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManageItemsJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Main startOnTab(EntityType type) {
        // Builds and resumes Main, then selects the tab at the type's ordinal.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.getActionBar().getTabAt(type.ordinal()).select();
        return main;
    }

    // types the name into the name popup that is showing and presses its button
    private static void typeName(Main main, String name) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        // The last view the window manager holds is taken as the newest window, which is the
        // popup.
        View popup = windows.get(windows.size() - 1);
        ((EditText) find(popup, EditText.class)).setText(name);
        // The first EditText and the first Button found depth first are taken as the popup's field
        // and its confirm button.
        find(popup, Button.class).performClick();
    }

    private static View find(View view, Class type) {
        // Searches depth first, parent before children. It returns the view itself if it matches
        // the type, otherwise the first match among its children in order, or null if there is
        // none.
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void choose(Enum item) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Runs the item of the newest popup menu whose id equals the constant's ordinal, so the
        // menus must use ordinals as item ids.
        menu.getMenu().performIdentifierAction(item.ordinal(), 0);
    }

    // a long press on the row of the list, then the item of the menu it opens
    private static void rowMenu(Main main, int row, ProfileMenuAction item) {
        ListView list = (ListView) main.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // Calls the long-click listener directly, passing row as both the position and the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        choose(item);
    }

    private static List<String> taskNames(DataStore data) {
        // Names of project 0's tasks, in user order.
        return taskNamesOf(data, 0);
    }

    private static List<String> taskNamesOf(DataStore data, int project) {
        List<String> names = new ArrayList<String>();
        for (Object task : data.listTasks(project, TaskSort.User))
            names.add(((Task) task).getName());
        return names;
    }

    @Test
    public void taskAddedRenamedClonedAndDeletedFromMainIsThereAtTheNextStart() {
        Main main = startOnTab(EntityType.Task);
        // Menu item 10 adds to the selected tab. The typed name starts MacroEdit with the new
        // task's id under tid; the -1 default would match no task.
        shadowOf(main).clickMenuItem(10);
        typeName(main, "Backup");
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(MacroEdit.class.getName(), editor.getComponent().getClassName());
        assertEquals("Backup", DataStore.getInstance(app).getTask(editor.getIntExtra("tid", -1)).getName());

        // Row 0 is renamed to Nightly and then cloned as Nightly copy. Deleting row 0 then removes
        // Nightly, leaving only the copy.
        rowMenu(main, 0, ProfileMenuAction.Name);
        typeName(main, "Nightly");
        rowMenu(main, 0, ProfileMenuAction.Clone);
        typeName(main, "Nightly copy");
        rowMenu(main, 0, ProfileMenuAction.Delete);

        assertEquals(Arrays.asList("Nightly copy"), taskNames(DataStore.getInstance(app)));
    }

    @Test
    public void aTakenOrEmptyTaskNameChangesNoTask() {
        Main main = startOnTab(EntityType.Task);
        shadowOf(main).clickMenuItem(10);
        typeName(main, "Backup");
        shadowOf(main).clickMenuItem(10);
        // Adding Backup a second time is refused, with the first toast.
        typeName(main, "Backup");
        assertEquals(1, ShadowToast.shownToastCount());
        // A blank rename, a new Nightly, and a rename of row 0 to the taken Nightly follow.
        // Between them they raise one more toast, and the names stay Backup and Nightly.
        rowMenu(main, 0, ProfileMenuAction.Name);
        typeName(main, " ");
        shadowOf(main).clickMenuItem(10);
        typeName(main, "Nightly");
        rowMenu(main, 0, ProfileMenuAction.Name);
        typeName(main, "Nightly");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(Arrays.asList("Backup", "Nightly"), taskNames(DataStore.getInstance(app)));
    }

    @Test
    public void sceneAddedClonedAndDeletedFromMain() {
        Main main = startOnTab(EntityType.Scene);
        shadowOf(main).clickMenuItem(10);
        typeName(main, "Panel");
        // The new scene's name comes back as the sc extra of the activity started for it.
        assertEquals("Panel", shadowOf(app).getNextStartedActivity().getStringExtra("sc"));
        rowMenu(main, 0, ProfileMenuAction.Clone);
        // Cloning under the existing name Panel is refused, with a toast.
        typeName(main, "Panel");
        assertEquals(1, ShadowToast.shownToastCount());
        rowMenu(main, 0, ProfileMenuAction.Clone);
        typeName(main, "Panel 2");
        // Row 0 holds the first Panel, so deleting it leaves Panel 2.
        rowMenu(main, 0, ProfileMenuAction.Delete);
        // a deleted scene's name is free again
        shadowOf(main).clickMenuItem(10);
        typeName(main, "Panel");
        // The re-added Panel comes after Panel 2 in user order, and the toast count is still 1.
        assertEquals(Arrays.asList("Panel 2", "Panel"),
                DataStore.getInstance(app).getSceneNames(0, SceneSort.User, false));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // the project lists its scenes joined by commas; one in a name stays in that one name
    @Test
    public void sceneNameWithACommaIsOneSceneWhenReadBack() {
        Main main = startOnTab(EntityType.Scene);
        shadowOf(main).clickMenuItem(10);
        // The name holds both a comma and a percent sequence, and it must come back as the one
        // unchanged name.
        typeName(main, "Menu, 50%2C");
        assertEquals(Arrays.asList("Menu, 50%2C"), DataStore.getInstance(app).getSceneNames(0, SceneSort.User, false));
    }

    @Test
    public void profileRenamedClonedAndDeletedThroughItsContextMenu() {
        // The profile is filled in through the editing store before Main starts, so the Profile
        // tab lists it.
        DataStore data = DataStore.getForEditing(app);
        TaskerProfile profile = data.addProfileToProject(app, 0);
        profile.setName("Flight");
        profile.putItem(new ProfileContext(100));
        ContextBase hdmi = new ProfileContext(12);
        hdmi.setType(5);
        profile.putItem(hdmi);
        Main main = startOnTab(EntityType.Profile);
        ListView list = (ListView) main.findViewById(R.id.list);
        shadowOf(list).populateItems();
        // Child 1 of the profile's row is the view for its first context. Long-pressing it opens
        // the profile menu.
        View firstContext = ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        firstContext.performLongClick();
        choose(ProfileMenuAction.Name);
        typeName(main, "Plane");
        firstContext.performLongClick();
        choose(ProfileMenuAction.Clone);
        typeName(main, "Plane copy");
        firstContext.performLongClick();
        choose(ProfileMenuAction.Delete);

        // Rename, clone and delete all go through that same view. The clone outlives the delete,
        // so only Plane copy remains, holding one item.
        DataStore next = DataStore.getInstance(app);
        List ids = next.getProject(0).getProfileIds();
        assertEquals(1, ids.size());
        TaskerProfile copy = next.getProfile((Integer) ids.get(0));
        assertEquals("Plane copy", copy.getName());
        assertEquals(1, copy.getItemTotalCount());
        // the deleted profile has left the store: its name is neither offered nor matched
        assertEquals(Arrays.asList("Plane copy"), next.getProfileNames());
    }

    // a new profile's first context offers its entry task; its task row then gives it an exit task
    @Test
    public void newProfileGetsItsEntryTaskThenItsExitTaskFromItsTaskRow() {
        DataStore data = DataStore.getForEditing(app);
        // Both tasks exist before Main starts, so the task picker can offer them.
        for (String name : new String[] { "Lights on", "Lights off" }) {
            Task task = DataStore.newTask();
            task.setName(name);
            data.addTaskToProject(task, 0);
        }
        Main main = startOnTab(EntityType.Profile);
        // StateProfileJobTest.pickContextType gives the intent that builds TimeSelect. Leaving it
        // with back and returning to Main brings up the picker from which Lights on is chosen.
        TimeSelect times = Robolectric.buildActivity(TimeSelect.class, StateProfileJobTest.pickContextType(main, 1)).setup().get();
        times.onBackPressed();
        StateProfileJobTest.returnTo(main, times, 1);
        pick("Lights on");
        ListView list = (ListView) main.findViewById(R.id.list);
        shadowOf(list).populateItems();
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        // The last child of the profile's row is its task row, and its long-press menu offers
        // AddExit.
        row.getChildAt(row.getChildCount() - 1).performLongClick();
        choose(TaskMenuAction.AddExit);
        pick("Lights off");

        DataStore next = DataStore.getInstance(app);
        TaskerProfile saved = next.getProfile((Integer) next.getProject(0).getProfileIds().get(0));
        // Task index 0 of the profile holds the entry task, and index 1 holds the exit task.
        assertEquals("Lights on", next.getTaskOfProfile(saved, 0).getName());
        assertEquals("Lights off", next.getTaskOfProfile(saved, 1).getName());
    }

    @Test
    public void importAddsThePickedFilesTasksAndAFileWithoutDataChangesNothing() throws Exception {
        Task mine = DataStore.newTask();
        mine.setName("Mine");
        DataStore.getForEditing(app).addTaskToProject(mine, 0);
        Scene scene = new Scene();
        scene.setName("Panel");
        DataStore.getForEditing(app).addSceneToProject(scene, 0);
        DataStore exported = new DataStore();
        exported.addProject(new Project("Shared"));
        Task task = DataStore.newTask();
        task.setName("Imported");
        exported.addTaskToProject(task, 0);
        Scene other = new Scene();
        other.setName("Other");
        exported.addSceneToProject(other, 0);
        // Import and export files live in FileUtil.getExternalDir, which needs mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = FileUtil.getExternalDir();
        dir.mkdirs();
        // a.xml holds project 0 of the other store in serialised form. b.xml holds text with no
        // data.
        FileUtil.writeBytes(exported.serialise(0).toText(0).getBytes("UTF-8"), new File(dir, "a.xml"));
        FileUtil.writeBytes("no data".getBytes("UTF-8"), new File(dir, "b.xml"));

        Main main = startOnTab(EntityType.Task);
        // The file without data is refused with one toast.
        importFile(main, "b.xml");
        assertEquals(1, ShadowToast.shownToastCount());
        importFile(main, "a.xml");
        DataStore next = DataStore.getInstance(app);
        // Importing a.xml from the Task tab adds its task after Mine but not its scene Other, and
        // the list shows both tasks.
        assertEquals(Arrays.asList("Mine", "Imported"), taskNames(next));
        assertEquals(Arrays.asList("Panel"), next.getSceneNames(0, SceneSort.User, false));
        assertEquals(2, ((ListView) main.findViewById(R.id.list)).getCount());
    }

    @Test
    public void taskTabSortedByNameIgnoresCase() {
        DataStore data = DataStore.getForEditing(app);
        for (String name : new String[] { "beta", "Alpha", "gamma" }) {
            Task task = DataStore.newTask();
            task.setName(name);
            data.addTaskToProject(task, 0);
        }
        ActivityController<Main> run = Robolectric.buildActivity(Main.class).setup();
        Main main = run.get();
        main.getActionBar().getTabAt(EntityType.Task.ordinal()).select();
        // A long press on the tab's label opens the tab menu. SetSort then opens the sort menu,
        // whose item ids are TaskSort ordinals.
        main.getActionBar().getTabAt(EntityType.Task.ordinal()).getCustomView().performLongClick();
        choose(TabMenuAction.SetSort);
        choose(TaskSort.Alpha);
        ListView list = (ListView) main.findViewById(R.id.list);
        List<String> shown = new ArrayList<String>();
        // Reads the adapter's items rather than row views, so no populateItems is needed.
        for (int i = 0; i < list.getCount(); i++)
            shown.add(((Task) list.getItemAtPosition(i)).getName());
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), shown);
        // The stored sort is checked only after the activity has paused.
        run.pause();
        assertEquals(TaskSort.Alpha, DataStore.getInstance(app).getProject(0).getTaskSort());
    }

    @Test
    public void projectAddedFromMainKeepsItsTasksAndOpensAtTheNextStart() {
        Main main = startOnTab(EntityType.Task);
        // Menu item 17 opens a picker whose Add entry asks for a project name. The new project
        // gets index 1.
        shadowOf(main).clickMenuItem(17);
        pick(main.getString(R.string.add));
        typeName(main, "Work");
        assertEquals("Work", DataStore.getInstance(app).getProject(1).getName());
        // The task added next lands in Work, the project now showing.
        shadowOf(main).clickMenuItem(10);
        typeName(main, "Report");
        assertEquals(1, ((ListView) main.findViewById(R.id.list)).getCount());

        DataStore next = DataStore.getInstance(app);
        assertEquals(Arrays.asList("Report"), taskNamesOf(next, 1));
        assertEquals(0, taskNamesOf(next, 0).size());
        // A fresh Main opens on Work and shows its one task.
        Main restarted = startOnTab(EntityType.Task);
        assertEquals(1, ((ListView) restarted.findViewById(R.id.list)).getCount());
    }

    @Test
    public void profileExportedFromMainIsImportedBackWithItsTask() {
        DataStore data = DataStore.getForEditing(app);
        Task task = DataStore.newTask();
        task.setName("Go");
        data.addTaskToProject(task, 0);
        TaskerProfile profile = data.addProfileToProject(app, 0);
        profile.setName("Flight");
        profile.putItem(new ProfileContext(100));
        profile.setTaskId(0, task.getTaskId());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main main = startOnTab(EntityType.Profile);
        // Menu item 3 opens a picker of profiles, and picking Flight writes Flight.xml to the
        // external dir.
        shadowOf(main).clickMenuItem(3);
        pick("Flight");
        assertTrue(new File(FileUtil.getExternalDir(), "Flight.xml").exists());
        main.getActionBar().getTabAt(EntityType.Profile.ordinal()).getCustomView().performLongClick();
        choose(TabMenuAction.Import);
        pick("Flight.xml");

        DataStore next = DataStore.getInstance(app);
        List ids = next.getProject(0).getProfileIds();
        // The import adds a second profile named Flight. Its task is the existing Go, and no
        // second task appears.
        assertEquals(2, ids.size());
        TaskerProfile copy = next.getProfile((Integer) ids.get(1));
        assertEquals("Flight", copy.getName());
        assertEquals(Arrays.asList("Go"), taskNames(next));
        assertEquals("Go", next.getTask(copy.getTaskId(0)).getName());
    }

    // the tab's long-press menu, Import, then the file in the picker
    private static void importFile(Main main, String name) {
        main.getActionBar().getTabAt(EntityType.Task.ordinal()).getCustomView().performLongClick();
        choose(TabMenuAction.Import);
        pick(name);
    }

    // the named entry of the list picker that is showing
    private static void pick(String name) {
        // Idling the main looper lets the picker dialog show before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Every entry whose text equals name is clicked. The second idle then runs whatever the
        // clicks posted.
        for (int i = 0; i < items.getCount(); i++)
            if (name.equals(items.getItemAtPosition(i).toString()))
                items.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
