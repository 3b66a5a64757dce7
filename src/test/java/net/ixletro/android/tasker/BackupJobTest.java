package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupJobTest {
    Main main;
    int taskId;

    // the app starts with one stored task
    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataStore saved = DataStore.getForEditing(RuntimeEnvironment.getApplication());
        Task task = DataStore.newTask();
        saved.addTask(task);
        saved.save(RuntimeEnvironment.getApplication());
        taskId = task.getTaskId();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    // a menu item, then OK in its prompt
    void menuOk(int item) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(item));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // a row of the latest picker
    void pick(int row) {
        ListView list = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        list.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
    }

    static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null)
                return l;
        }
        return null;
    }

    // the user's backup from the menu; clear data empties the store; restore brings the task back
    @Test
    public void userBackupIsRestored() {
        shadowOf(main).clickMenuItem(18);
        menuOk(13);
        assertFalse(main.dataStore.hasTask(taskId));
        menuOk(12);
        assertTrue(main.dataStore.hasTask(taskId));
    }

    // the automatic backup, dated, a moment after the start; the user chooses "pick a backup", then the file;
    // a second backup of the same time is listed too
    @Test
    public void automaticBackupIsRestored() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        File dated = DataStore.getBackupDir().listFiles()[0];
        File other = new File(DataStore.getBackupDir(), "2020-01-01.xml");
        assertTrue(FileUtil.copyFile(dated, other, false));
        other.setLastModified(dated.lastModified());
        menuOk(13);
        menuOk(12);
        pick(1);
        assertEquals(2, findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getAdapter().getCount());
        pick(0);
        assertTrue(main.dataStore.hasTask(taskId));
    }

    // delete backup removes the user's backup file
    @Test
    public void deleteBackup() {
        shadowOf(main).clickMenuItem(18);
        File file = new File(FileUtil.getExternalDir(), "userbackup.xml");
        assertTrue(file.exists());
        menuOk(14);
        assertFalse(file.exists());
    }
}
