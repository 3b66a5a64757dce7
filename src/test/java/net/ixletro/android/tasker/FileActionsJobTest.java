/*
 * Runs tasks built from numbered file actions through TaskRuns against Robolectric's shadow
 * external storage, then checks the files and global variables those tasks leave. Most tests use
 * run, which wraps the actions in one task and takes it to its end. The encryption test instead
 * starts its task, types a key into the Enter Key scene, and waits for a global. File checks
 * resolve the actions' relative paths against root, which is set before each test.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileActionsJobTest {
    private File root;

    @Before
    public void mountStorage() {
        // paths in file actions are relative to the external storage, which must be mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Read after the storage is marked mounted, so it names the directory that the actions'
        // relative paths resolve against.
        root = Environment.getExternalStorageDirectory();
    }

    /**
     * Wraps the actions in one task and returns the result of TaskRuns.run. The first test only
     * checks that this result is not null.
     */
    static Intent run(TaskAction... actions) throws InterruptedException {
        return TaskRuns.run(TaskRuns.task(actions));
    }

    @Test
    public void fileIsWrittenCopiedMovedListedAndRead() throws Exception {
        // Both directories exist before any file goes into them. Afterwards notes/a.txt must still
        // exist and notes/b.txt must be gone. The listing of moved puts its one file's full path
        // in %Files1, and reading moved/b.txt gives back the text first written.
        assertNotNull(run(
                TaskRuns.action(409, "notes", false, false),
                TaskRuns.action(409, "moved", false, false),
                TaskRuns.action(410, "notes/a.txt", "hello", false, false),
                TaskRuns.action(405, "notes/a.txt", "notes/b.txt", false),
                TaskRuns.action(400, "notes/b.txt", "moved", false),
                TaskRuns.action(412, "moved", "", false, false, "%Files"),
                TaskRuns.action(417, "moved/b.txt", "%Content")));
        assertTrue(new File(root, "notes/a.txt").isFile());
        assertFalse(new File(root, "notes/b.txt").exists());
        assertEquals(new File(root, "moved/b.txt").toString(), TaskRuns.global("%Files1"));
        assertEquals("hello", TaskRuns.global("%Content"));
    }

    @Test
    public void writeAppendsAndAddsNewlineOnlyWhenAsked() throws Exception {
        // The three writes to one file must leave exactly a\nb. Nothing of old survives, and the
        // only newline sits between a and b.
        run(
                TaskRuns.action(410, "w.txt", "old", false, false),
                TaskRuns.action(410, "w.txt", "a", false, true),
                TaskRuns.action(410, "w.txt", "b", true, false),
                TaskRuns.action(417, "w.txt", "%Written"));
        assertEquals("a\nb", TaskRuns.global("%Written"));
    }

    @Test
    public void readLineSkipsEmptyLinesAndGoesOnFromTheLastRead() throws Exception {
        run(
                TaskRuns.action(410, "l.txt", "a\n\nb\nc", false, false),
                TaskRuns.action(415, "l.txt", "2", "%Line1"),
                TaskRuns.action(415, "l.txt", "", "%Line2"),
                TaskRuns.action(415, "l.txt", "", "%Line3"));
        assertEquals("b", TaskRuns.global("%Line1"));
        assertEquals("c", TaskRuns.global("%Line2"));
        assertEquals("EOF", TaskRuns.global("%Line3"));
    }

    @Test
    public void fullDirectoryIsDeletedOnlyWithRecurse() throws Exception {
        // After the first run, full and its file are still there, so the delete without the
        // recursive flag left the non-empty directory in place. Only the second run, whose first
        // flag is true, removes it.
        run(
                TaskRuns.action(409, "full", false, false),
                TaskRuns.action(410, "full/x.txt", "x", false, false),
                TaskRuns.action(408, "full", false, false));
        assertTrue(new File(root, "full/x.txt").isFile());
        run(TaskRuns.action(408, "full", true, false));
        assertFalse(new File(root, "full").exists());
    }

    @Test
    public void zipWithDeleteThenUnzipRestoresTheFile() throws Exception {
        // After zipping with the delete flag, only z.txt.zip is left. A later run unzips it,
        // restoring z.txt with its text and removing the archive.
        run(
                TaskRuns.action(410, "z.txt", "zipped", false, false),
                TaskRuns.action(420, "z.txt", true, 9));
        assertTrue(new File(root, "z.txt.zip").isFile());
        assertFalse(new File(root, "z.txt").exists());
        run(
                TaskRuns.action(422, "z.txt", true),
                TaskRuns.action(417, "z.txt", "%Unzipped"));
        assertEquals("zipped", TaskRuns.global("%Unzipped"));
        assertFalse(new File(root, "z.txt.zip").exists());
    }

    // with no key known, Encrypt asks for one in the Enter Key scene; the key typed there
    // encrypts the file and decrypts it again
    @Test
    public void encryptAsksForTheKeyThatThenDecryptsTheFile() throws Exception {
        // an algorithm the settings offer: the default name is a hidden string
        FileUtil.getPrefs(RuntimeEnvironment.getApplication()).edit().putString("kcph", "PBEWithMD5And128BitAES-CBC-OpenSSL").commit();
        // start does not wait for the task to end, because the task stops at the Enter Key scene
        // until a key is typed there.
        TaskRuns.start(TaskRuns.task(
                TaskRuns.action(410, "c.txt", "plain", false, false),
                TaskRuns.action(428, "c.txt", "Secret", true, false),
                TaskRuns.action(547, "%Encrypted", "yes")));
        // The scene must be showing before its TextEdit1 element is looked up and filled.
        TaskRuns.sceneShown();
        ((EditTextElement) SceneManager.getScene("Enter Key").getElementByName("TextEdit1")).getEditText().setText("pass");
        TaskRuns.tap("Enter Key", "Accept");
        // %Encrypted is set only by the task's last action, so the file checks below run after
        // encryption is done.
        assertEquals("yes", TaskRuns.awaitGlobal("%Encrypted"));
        assertFalse(new File(root, "c.txt").exists());
        assertTrue(new File(root, "c.txt.tec").length() > 0);
        // the first run may not have ended yet, so its end is not awaited for this one
        TaskRuns.start(TaskRuns.task(
                TaskRuns.action(429, "c.txt.tec", "Secret", false, false),
                TaskRuns.action(417, "c.txt", "%Decrypted")));
        // No scene is driven in this run, so decryption has to reach the key given in the first
        // run. The read then expects the original text.
        assertEquals("plain", TaskRuns.awaitGlobal("%Decrypted"));
    }
}
