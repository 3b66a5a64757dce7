package net.ixletro.android.tasker;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppExportJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // the export screen for a project of two scenes, as the project's export hands it the data
    private KidConfig openConfig() {
        DataStore store = DataStore.getForEditing(app);
        for (String name : new String[] { "Intro", "Start" }) {
            Scene scene = new Scene();
            scene.setName(name);
            store.addSceneToProject(scene, 0);
        }
        Intent intent = new Intent(app, KidConfig.class).putExtra("d", Bytes.encode(store.serialise(0).pack(0)));
        return Robolectric.buildActivity(KidConfig.class, intent).setup().get();
    }

    @Test
    public void exportSettingsComeBackWithTheStartScene() {
        KidConfig config = openConfig();
        config.argEdits[0].setText("com.example.pad");
        config.argEdits[1].setText("1.2");
        config.argEdits[3].setText("Start");
        config.onBackPressed();

        assertTrue(config.isFinishing());
        KidData kid = new KidData(new PackedData(shadowOf(config).getResultIntent().getBundleExtra("b")));
        assertEquals("com.example.pad", kid.getPackageName());
        assertEquals("Start", config.data.getSceneName(kid.getLaunchId()));
    }

    // a bad package name or an unknown start scene keeps the screen open with no result
    @Test
    public void badPackageNameOrStartSceneIsRefused() {
        String[][] cases = { { "Com.example.pad", "Start" }, { "com..pad", "Start" }, { "pad", "Start" },
                { "com.2", "Start" }, { "net.ixletro.pad", "Start" }, { "com.example.pad", "Missing" } };
        for (String[] c : cases) {
            KidConfig config = openConfig();
            config.argEdits[0].setText(c[0]);
            config.argEdits[3].setText(c[1]);
            config.onBackPressed();
            assertFalse(c[0] + " " + c[1], config.isFinishing());
            assertNull(shadowOf(config).getResultIntent());
        }
    }
}
