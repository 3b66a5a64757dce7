/*
 * Builds a new event profile through Main and the event editor.
 * StateProfileJobTest.pickContextType starts EventEdit, then the event select dialog is clicked
 * first to the category of event code 3050 and then to that event's row. The variable fields are
 * filled and the back key is sent. A complete event is returned to Main and read back from the
 * profile; an event without its variable name keeps the editor open with RESULT_CANCELED.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventProfileJobTest {

    // Main's new event context, the Variable Set event picked by its category in the editor's dialog
    static EventEdit variableSetEditor(Main main) {
        Intent intent = StateProfileJobTest.pickContextType(main, 7);
        EventEdit editor = Robolectric.buildActivity(EventEdit.class, intent).setup().get();
        ListView list = ((EventSelectDialog) ShadowDialog.getLatestDialog()).listView;
        // The first click picks the event's category by its index; after it, the same list's
        // adapter shows that category's events, whose item ids are event codes.
        list.performItemClick(null, EventSpecs.getCategoryIndex(EventSpecs.getCategory(3050)), 0);
        ListAdapter events = list.getAdapter();
        // Scans the rows for the one whose id is 3050 and clicks it; if no row matches, nothing is
        // clicked.
        for (int i = 0; i < events.getCount(); i++)
            if (events.getItemId(i) == 3050)
                list.performItemClick(null, i, 0);
        ShadowLooper.idleMainLooper();
        return editor;
    }

    static void pressBack(Activity editor) {
        // Only a key-down event is sent, so the editor must act on back in onKeyDown.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void variableSetEventAddedAsANewProfile() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        EventEdit editor = variableSetEditor(main);
        // Field 0 takes the variable's name and field 1 the value to match.
        editor.editViews[0].setText("%Mode");
        editor.editViews[1].setText("on");
        pressBack(editor);
        // The event is found in the returned profile by the same number that was passed to
        // pickContextType.
        TaskerEvent event = (TaskerEvent) StateProfileJobTest.returnTo(main, editor, 7).findItem(7);
        assertEquals(3050, event.getCode());
        assertEquals("%Mode", event.getStringArg(0).getValue());
    }

    // without the variable's name the editor shows an error and gives nothing back
    @Test
    public void eventWithoutItsVariableStaysInTheEditor() {
        EventEdit editor = variableSetEditor(Robolectric.buildActivity(Main.class).setup().get());
        pressBack(editor);
        assertFalse(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
