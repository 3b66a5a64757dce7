package net.ixletro.android.tasker;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    // opened from Main's options menu, as the user does
    static Settings open() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(15);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Settings.class, next).setup().get();
    }

    static boolean back(Settings s) {
        return s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aChangedSettingIsSavedAndShownAgain() {
        Settings s = open();
        ((EditText) s.findViewById(R.id.iterations_edit)).setText("50");
        back(s);
        assertTrue(s.isFinishing());
        assertEquals(50, FileUtil.getPrefs(s).getInt("kit", 0));
        assertEquals("50", ((EditText) open().findViewById(R.id.iterations_edit)).getText().toString());
    }

    // a bad value keeps the screen open and nothing is stored
    @Test
    public void badInputIsRefused() {
        Settings s = open();
        ((EditText) s.findViewById(R.id.iterations_edit)).setText("0");
        assertTrue(back(s));
        assertFalse(s.isFinishing());
        assertFalse(FileUtil.getPrefs(s).contains("kit"));
    }

    // Set Pref (138) with the off check timeout (7): the value the action gives must leave 15 s over
    // the wifi timeout (10 by default); the stored timeouts alone decide nothing
    @Test
    public void setPrefChecksTheNewOffCheckTimeout() throws Exception {
        assertFalse(TaskRuns.run(TaskRuns.task(TaskRuns.action(138, 7))).getBooleanExtra("success", true));
        assertFalse(FileUtil.getPrefs(RuntimeEnvironment.getApplication()).contains("sows"));
    }
}
