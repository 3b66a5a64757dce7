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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackupJobTest {
    Main main;
    int taskId;

    // a backup holding one task; the app itself starts with none of it
    File writeBackup(File file) throws Exception {
        DataStore saved = new DataStore();
        Task task = DataStore.newTask();
        saved.addTask(task);
        taskId = task.getTaskId();
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(saved.serialise(0).toText(0).getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

    @Test
    public void userBackupIsRestored() throws Exception {
        writeBackup(new File(FileUtil.getExternalDir(), "userbackup.xml"));
        assertFalse(main.dataStore.hasTask(taskId));
        menuOk(12);
        assertTrue(main.dataStore.hasTask(taskId));
    }

    // with dated backups the user chooses "pick a backup", then the file
    @Test
    public void pickedBackupIsRestored() throws Exception {
        writeBackup(new File(DataStore.getBackupDir(), "b1.xml"));
        menuOk(12);
        pick(1);
        pick(0);
        assertTrue(main.dataStore.hasTask(taskId));
    }

    // clear data empties the store; delete backup removes the user's backup file
    @Test
    public void clearDataAndDeleteBackup() throws Exception {
        File file = writeBackup(new File(FileUtil.getExternalDir(), "userbackup.xml"));
        menuOk(12);
        menuOk(13);
        assertFalse(main.dataStore.hasTask(taskId));
        menuOk(14);
        assertFalse(file.exists());
    }
}
