/*
 * Saves a store with one project holding a profile, a task and a scene, plus one variable. It then
 * starts Main and checks each tab's label and the rows its list shows. Tabs are reached by
 * EntityType ordinal, and the list is repopulated after each switch so its row views can be read.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainStartJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String tabText(Main main, EntityType type) {
        // The tab at a type's ordinal is taken as that type's tab, and its label is the TextView
        // set as its custom view.
        return ((TextView) main.getActionBar().getTabAt(type.ordinal()).getCustomView()).getText().toString();
    }

    private static String allText(View view) {
        StringBuilder out = new StringBuilder();
        // Hands the view and a fresh builder to StartApp.collect and returns what was appended.
        StartApp.collect(view, out);
        return out.toString();
    }

    @Test
    public void mainOpensWithTabsListingTheStoredData() {
        DataStore stored = new DataStore();
        stored.addProject(new Project("Home"));
        Task task = DataStore.newTask();
        task.setName("Morning");
        stored.addTaskToProject(task, 0);
        Scene scene = new Scene();
        scene.setName("Panel");
        stored.addSceneToProject(scene, 0);
        TaskerProfile profile = stored.addProfileToProject(app, 0);
        profile.setName("Commute");
        profile.setTaskId(0, task.getTaskId());
        // The store is saved before Main is built, so Main starts from it.
        assertTrue(stored.save(app));
        VariableStore.storeVariable(app, "%Counter", "3", true, null, "test");

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ActionBar bar = main.getActionBar();
        assertEquals(EntityType.values().length, bar.getTabCount());
        // Each tab's label must end in " 1". The label itself doubles as the failure message.
        for (EntityType type : EntityType.values())
            assertTrue(tabText(main, type), tabText(main, type).endsWith(" 1"));

        ListView list = (ListView) main.findViewById(R.id.list);
        // Robolectric's ListView makes no row views without a layout pass. populateItems creates
        // them so their text can be collected.
        shadowOf(list).populateItems();
        String profiles = allText(list);
        assertTrue(profiles, profiles.contains("Commute") && profiles.contains("Morning"));

        bar.getTabAt(EntityType.Task.ordinal()).select();
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        assertTrue(allText(list).contains("Morning"));

        bar.getTabAt(EntityType.Scene.ordinal()).select();
        shadowOf(list).populateItems();
        assertTrue(allText(list).contains("Panel"));

        bar.getTabAt(EntityType.Variable.ordinal()).select();
        shadowOf(list).populateItems();
        String vars = allText(list);
        assertTrue(vars, vars.contains("%Counter") && vars.contains("3"));
    }
}
