/*
 * Drives the export settings screen (KidConfig) and the exported launcher (Kid) under Robolectric.
 * A project of two scenes is serialised, packed and encoded into the screen's "d" extra. Edits to
 * the argEdits fields are confirmed by pressing back, which either finishes the screen with the
 * settings in the result's "b" bundle or keeps it open with no result. That result is then
 * unpacked as KidData and checked, reopened through Main to show that it was stored, or packed
 * with the project into an apk asset from which Kid starts the start scene through ExecuteService.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppExportJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // the export screen for a project of two scenes, as the project's export hands it the data
    private KidConfig openConfig() {
        // Both scenes go into project 0 of the editing store, the project that is serialised below
        // and that Main later lists first.
        DataStore store = DataStore.getForEditing(app);
        for (String name : new String[] { "Intro", "Start" }) {
            Scene scene = new Scene();
            scene.setName(name);
            store.addSceneToProject(scene, 0);
        }
        // The project is serialised, packed and encoded as a string, the form KidConfig reads from
        // its "d" extra.
        Intent intent = new Intent(app, KidConfig.class).putExtra("d", Bytes.encode(store.serialise(0).pack(0)));
        return Robolectric.buildActivity(KidConfig.class, intent).setup().get();
    }

    // Main's project menu (a long press in the project picker) opens the project's export settings
    private KidConfig openFromMain(Main main) {
        // After each click the main looper is idled, so the dialog it posts is showing before its
        // list is searched.
        shadowOf(main).clickMenuItem(17);
        ShadowLooper.idleMainLooper();
        ListView projects = BackupJobTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // A long press on row 0, the only project, opens its project menu, and row 0 of that menu
        // starts the export settings activity.
        projects.getOnItemLongClickListener().onItemLongClick(projects, null, 0, 0);
        ShadowLooper.idleMainLooper();
        BackupJobTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // peekNextStartedActivity leaves the intent queued, so a test can still take it with
        // getNextStartedActivity when it hands the result back to Main.
        return Robolectric.buildActivity(KidConfig.class, shadowOf(main).peekNextStartedActivity()).setup().get();
    }

    // the settings made are stored with the project and shown again after Main is started again
    @Test
    public void exportSettingsAreStoredWithTheProject() {
        // Called only for its side effect of adding the two scenes to the store that Main then
        // shows; the screen it returns is not used.
        openConfig();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        KidConfig config = openFromMain(main);
        // Field 0 holds the package name and field 3 the start scene's name, as the later
        // assertions read them back.
        config.argEdits[0].setText("com.example.pad");
        config.argEdits[3].setText("Start");
        config.onBackPressed();
        // Delivers KidConfig's result to Main as the result of the activity it started; this
        // delivery is what stores the settings in project 0.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, shadowOf(config).getResultIntent());

        assertEquals("com.example.pad", DataStore.getInstance(app).getProject(0).getKidData().getPackageName());
        // A second Main reopens the screen, so its fields are filled from the stored settings and
        // not from the first screen.
        config = openFromMain(Robolectric.buildActivity(Main.class).setup().get());
        assertEquals("com.example.pad", config.argEdits[0].getText().toString());
        assertEquals("Start", config.argEdits[3].getText().toString());
    }

    @Test
    public void exportSettingsComeBackWithTheStartScene() {
        KidConfig config = openConfig();
        config.argEdits[0].setText("com.example.pad");
        config.argEdits[1].setText("1.2");
        config.argEdits[3].setText("Start");
        config.onBackPressed();

        assertTrue(config.isFinishing());
        // The "b" bundle is wrapped in PackedData to rebuild KidData; the launch id is a scene id,
        // which the screen's data maps back to its name.
        KidData kid = new KidData(new PackedData(shadowOf(config).getResultIntent().getBundleExtra("b")));
        assertEquals("com.example.pad", kid.getPackageName());
        assertEquals("Start", config.data.getSceneName(kid.getLaunchId()));
    }

    // a bad package name or an unknown start scene keeps the screen open with no result
    @Test
    public void badPackageNameOrStartSceneIsRefused() {
        // The four cases are a name under net.ixletro, a name of a single segment, a segment
        // starting with a digit, and a valid name with a scene the project lacks.
        String[][] cases = { { "net.ixletro.pad", "Start" }, { "pad", "Start" }, { "com.2", "Start" },
                { "com.example.pad", "Missing" } };
        for (String[] c : cases) {
            KidConfig config = openConfig();
            config.argEdits[0].setText(c[0]);
            config.argEdits[3].setText(c[1]);
            config.onBackPressed();
            // The message names the case, so a failure shows which input was accepted.
            assertFalse(c[0] + " " + c[1], config.isFinishing());
            assertNull(shadowOf(config).getResultIntent());
        }
    }

    // the exported app: Kid reads the project, packed with its export settings, from its asset data.pd
    // (here in an apk of its own that the test adds to Kid's assets) and shows the start scene
    @Test
    public void exportedAppShowsItsStartScene() throws Exception {
        KidConfig config = openConfig();
        config.argEdits[0].setText("com.example.pad");
        config.argEdits[3].setText("Start");
        config.onBackPressed();
        // The returned settings are attached to project 0 before it is serialised as text, so
        // data.pd carries both.
        config.data.getProject(0).setExtras(new KidData(new PackedData(shadowOf(config).getResultIntent().getBundleExtra("b"))));
        // The apk is a plain zip that holds only assets/data.pd.
        File apk = new File(app.getCacheDir(), "kid.apk");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/data.pd"));
        zip.write(config.data.serialise(0).toText(0).getBytes("UTF-8"));
        zip.close();

        ActivityController<Kid> kid = Robolectric.buildActivity(Kid.class);
        // The path is added before setup so that Kid finds data.pd when it starts; the previous
        // apk assets are restored in finally, even if setup throws.
        AssetManager assets = kid.get().getAssets();
        ApkAssets[] before = assets.getApkAssets();
        assets.addAssetPath(apk.getPath());
        try {
            kid.setup();
        } finally {
            assets.setApkAssets(before, true);
        }
        assertTrue(kid.get().isFinishing());
        Intent start;
        // Started services are skipped until the one whose component is ExecuteService.
        do
            start = shadowOf(app).getNextStartedService();
        while (!ExecuteService.class.getName().equals(start.getComponent().getClassName()));
        // Robolectric does not run started services by itself, so the service is built and given
        // one start command here; the task it runs must then report a non-null result.
        Robolectric.buildService(ExecuteService.class, start).create().startCommand(0, 1);
        assertNotNull(TaskRuns.waitDone(app));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), open.getComponent().getClassName());
        // Setting up the SceneActivity that the task asked to open is what makes the start scene
        // visible.
        Robolectric.buildActivity(SceneActivity.class, open).setup();
        assertTrue(SceneManager.isVisible("Start"));
    }
}
