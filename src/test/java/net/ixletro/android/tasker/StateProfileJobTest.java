/*
 * Drives Main's profile editing end to end under Robolectric. pickContextType clicks Main's add
 * menu item, picks a context type in the latest popup and returns the editor intent Main started
 * for a result. The test then builds that editor, fills it in and presses back. returnTo feeds the
 * editor's result into Main and reads the first profile of project 0 from the DataStore. Two
 * further tests call StateEdit's cell handling and the display state's match check directly, and
 * TimeDayLocationJobTest reuses both helpers.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StateProfileJobTest {

    // Main's add button on the profiles tab, then the context type picked in its popup
    static Intent pickContextType(Main main, int type) {
        shadowOf(main).clickMenuItem(10);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(type));
        // Lets what the menu click posted to the main thread run, so the editor's start is
        // recorded before it is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    // the editor's result handed back to Main, as Android does when the editor finishes
    static TaskerProfile returnTo(Main main, Activity editor, int type) {
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Main sees the result only through receiveResult; the request intent only has to name the
        // editor's class.
        shadowOf(main).receiveResult(new Intent(main, editor.getClass()), Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        DataStore stored = DataStore.getInstance(RuntimeEnvironment.getApplication());
        // Takes the first profile id in project 0, so the store must hold the new profile there; a
        // second context picked later in the same test is read back from this same profile.
        return stored.getProfile(((Integer) stored.getProject(0).getProfileIds().get(0)).intValue());
    }

    @Test
    public void displayStateAddedAsANewProfile() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Intent intent = pickContextType(main, 4);
        StateEdit editor = Robolectric.buildActivity(StateEdit.class, intent).setup().get();
        SelectorPopup popup = (SelectorPopup) ShadowDialog.getLatestDialog();
        // The popup's rows follow the sorted state names, so the row of state 123 is found by its
        // index in that list, not by a fixed position.
        popup.onItemClick(null, null, StateRegistry.getSortedStateNames().indexOf(StateRegistry.getStateNameById(123)), 0);
        ShadowLooper.idleMainLooper();
        editor.spinnerViews[0].setSelection(1);
        // Back is what finishes the editor with RESULT_OK, which returnTo asserts.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ProfileContext state = (ProfileContext) returnTo(main, editor, 4).findItem(4);
        assertEquals(123, state.getCode());
        assertEquals(1, state.getIntArg(0).getValue());
    }

    // a cell picked from the recent ones joins the cell field, also beside a listed cell whose id starts with it
    @Test
    public void pickedCellIsAddedBesideALongerOne() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        StateEdit editor = Robolectric.buildActivity(StateEdit.class, pickContextType(main, 4)).setup().get();
        ((SelectorPopup) ShadowDialog.getLatestDialog()).onItemClick(null, null, StateRegistry.getSortedStateNames().indexOf(StateRegistry.getStateNameById(7)), 0);
        ShadowLooper.idleMainLooper();
        FileUtil.setText(editor.editViews[0], "GSM:1.23");
        // A message of what 1 carries the picked text under "text"; the field already holds
        // GSM:1.23, and the expected text shows both cells, each with " / 0", one per line.
        Message picked = Message.obtain(null, 1);
        picked.getData().putString("text", "-80 GSM:1.2");
        new ContactChoiceListener(editor).handleMessage(picked);
        assertEquals("GSM:1.23 / 0\nGSM:1.2 / 0", FileUtil.getText(editor.editViews[0]));
    }

    // the display state holds when the screen is as wanted, no reading counting as off; inverted, the opposite
    @Test
    public void displayStateMatchAndInversion() {
        Context c = RuntimeEnvironment.getApplication();
        ProfileContext display = MonitorJobTest.displayOn();
        display.checkMatch(c, new String[] { "true" }, null, null, null);
        assertTrue(display.isFlagE());
        display.checkMatch(c, null, null, null, null);
        assertFalse(display.isFlagE());
        // With pinned on, the same "true" reading that set the flag at the start now clears it.
        display.setPinned(true);
        display.checkMatch(c, new String[] { "true" }, null, null, null);
        assertFalse(display.isFlagE());
    }
}
