/*
 * Robolectric tests that drive the scene editor, the element editor and the doodle editor through
 * simulated clicks, touches, tabs and menu items, then read back what was saved with
 * DataStore.loadActive. Each test stores a scene with DataStore.getForEditing, or creates one from
 * Main, and opens SceneEdit on it by the scene's name. Child editors are built from the intents
 * the parent started. Their results are handed back by hand with receiveResult, always in the same
 * order: the child's back press sets its result, the parent receives it, and only then does
 * SceneEdit's back press come before the store is read.
 */
package net.ixletro.android.tasker;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneEditJobTest {
    /**
     * The Robolectric application is the context that every store call and every hand-built intent
     * in these tests uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sceneAddedFromMainHoldsItsEditedElement() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Selects a tab by the position of Scene among the EntityType constants, so this relies on
        // Main's tabs following that enum's order.
        main.getActionBar().getTabAt(EntityType.Scene.ordinal()).select();
        main.onOptionsItemSelected(new RoboMenuItem(10));
        // The name prompt shows up as the latest popup window. Its first child is the name field
        // and its second is the control that confirms it.
        LinearLayout nameRow = (LinearLayout) shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) nameRow.getChildAt(0)).setText("Board");
        nameRow.getChildAt(1).performClick();
        // Runs the work posted to the main looper, so that the SceneEdit start is recorded before
        // it is read on the next line.
        ShadowLooper.idleMainLooper();
        // SceneEdit is built from the intent that Main started, so it gets whatever extras Main
        // put on it.
        SceneEdit sceneEdit = Robolectric.buildActivity(SceneEdit.class, shadowOf(app).getNextStartedActivity()).setup().get();

        ShadowActivity.IntentForResult request = addFromMenu(sceneEdit, ElementType.BUTTON);
        SceneEditElement elementEdit = Robolectric.buildActivity(SceneEditElement.class, request.intent).setup().get();
        // The assertions below show argument field 0 ending up as the element's name and field 1
        // as its parameter 1.
        elementEdit.argTexts[0].setText("Go");
        elementEdit.argTexts[1].setText("Press me");
        elementEdit.onBackPressed();
        // The element only reaches the scene once its editor's result code and intent are
        // delivered to SceneEdit here.
        shadowOf(sceneEdit).receiveResult(request.intent, shadowOf(elementEdit).getResultCode(),
                shadowOf(elementEdit).getResultIntent());
        // The assertions read the stored project, so they rely on this back press saving the
        // scene.
        sceneEdit.onBackPressed();

        Scene stored = DataStore.loadActive(app).getScene("Board");
        assertEquals(1, stored.getElementCount());
        assertEquals("Go", stored.getElementAt(0).getName());
        assertEquals("Press me", stored.getElementAt(0).getParamValue(1));
        // the new scene was fitted to the screen, and the button sized from it
        assertTrue(stored.getWidth() > 0 && stored.getHeight() > 0);
        assertTrue(stored.getElementAt(0).getWidth() > 0);
    }

    // a stored scene "Board" holding one element of the type, opened in SceneEdit
    private SceneEdit storeAndOpen(ElementType type) {
        DataStore store = DataStore.getForEditing(app);
        Scene scene = new Scene();
        scene.setName("Board");
        SceneElementBase e = SceneElementBase.create(app, type);
        e.setName("One");
        e.setRect(new android.graphics.Rect(30, 40, 130, 90));
        scene.addElement(e);
        store.addSceneToProject(scene, 0);
        store.save(app);
        // The extra "sc" carries the name of the scene that SceneEdit opens.
        return Robolectric.buildActivity(SceneEdit.class, new Intent(app, SceneEdit.class).putExtra("sc", "Board")).setup().get();
    }

    // a stored scene "Board" with no element, opened in SceneEdit
    private SceneEdit openEmptyBoard() {
        DataStore store = DataStore.getForEditing(app);
        Scene scene = new Scene();
        scene.setName("Board");
        store.addSceneToProject(scene, 0);
        store.save(app);
        return Robolectric.buildActivity(SceneEdit.class, new Intent(app, SceneEdit.class).putExtra("sc", "Board")).setup().get();
    }

    // SceneEdit's add menu and the type picked in its list; the element editor that this asks for
    private static ShadowActivity.IntentForResult addFromMenu(SceneEdit sceneEdit, ElementType type) {
        sceneEdit.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
                Arrays.asList(SceneElementBase.visibleTypes()).indexOf(type));
        return shadowOf(sceneEdit).getNextStartedActivityForResult();
    }

    private static View box(SceneEdit sceneEdit, int index) {
        // The content view's first child is the stage. The stage's first child holds the element
        // boxes in the order they were added, so index 0 is the first element.
        ViewGroup stage = (ViewGroup) ((ViewGroup) sceneEdit.findViewById(android.R.id.content)).getChildAt(0);
        return ((ViewGroup) stage.getChildAt(0)).getChildAt(index);
    }

    // a drag on the element's box from x,y by dx,dy; a drag of 0,0 is a tap
    private static void drag(SceneEdit sceneEdit, float x, float y, float dx, float dy) {
        View box = box(sceneEdit, 0);
        // Down, move and up arrive 0, 5 and 10 ms apart. With dx and dy both 0, the move stays on
        // the down point, which is how a tap is made.
        box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    // a tap on the element's box opens it in SceneEditElement, on its first event tab
    private SceneEditElement tapAndShowEventTab(SceneEdit sceneEdit) {
        drag(sceneEdit, 5, 5, 0, 0);
        SceneEditElement edit = Robolectric.buildActivity(SceneEditElement.class,
                shadowOf(sceneEdit).getNextStartedActivityForResult().intent).setup().get();
        View taskView = edit.findViewById(R.id.task_edit_view);
        // Starts at tab 1 and selects each following tab until the task editor becomes visible,
        // which gives the first event tab.
        for (int t = 1; taskView.getVisibility() != View.VISIBLE; t++)
            edit.getActionBar().getTabAt(t).select();
        return edit;
    }

    // the event tab's add control adds an action to the tap task; the element reopens on that task
    @Test
    public void actionAddedOnTheEventTabRunsFromTheTapTaskWhichReopens() {
        SceneEdit sceneEdit = storeAndOpen(ElementType.BUTTON);
        SceneEditElement elementEdit = tapAndShowEventTab(sceneEdit);
        ((ViewGroup) elementEdit.findViewById(R.id.task_edit_view)).getChildAt(2).performClick();
        TaskRuns.addAction(elementEdit, 120, 547, "%tapped", "yes");
        elementEdit.onBackPressed();
        // The editor's own starting intent is passed back as the request, so SceneEdit can tell
        // which element the result belongs to.
        shadowOf(sceneEdit).receiveResult(elementEdit.getIntent(), shadowOf(elementEdit).getResultCode(), shadowOf(elementEdit).getResultIntent());
        sceneEdit.onBackPressed();

        DataStore stored = DataStore.loadActive(app);
        // The element stores a task id for event 0, and that id is looked up in the store to get
        // the task.
        Task tap = stored.getTask(stored.getScene("Board").getElementAt(0).getTaskAt(0));
        assertEquals(547, tap.getAction(0).getCode());
        assertEquals("%tapped", tap.getAction(0).getStringArg(0).getValue());
        // A new SceneEdit reopens the scene from storage, so a count of 1 shows that the action
        // was saved and loads again.
        SceneEdit again = Robolectric.buildActivity(SceneEdit.class, new Intent(app, SceneEdit.class).putExtra("sc", "Board")).setup().get();
        ListView actions = (ListView) ((ViewGroup) tapAndShowEventTab(again).findViewById(R.id.task_edit_view)).getChildAt(1);
        assertEquals(1, actions.getAdapter().getCount());
    }

    // a long press on an element offers its deletion; the stored scene no longer holds it
    @Test
    public void longPressedElementIsDeleted() {
        DataStore store = DataStore.getForEditing(app);
        Scene scene = new Scene();
        scene.setName("Board");
        // Two text elements are added with no rect set. Their boxes sit at indexes 0 and 1, in
        // this order.
        for (String name : new String[] { "One", "Two" }) {
            SceneElementBase e = SceneElementBase.create(app, ElementType.TEXT);
            e.setName(name);
            scene.addElement(e);
        }
        store.addSceneToProject(scene, 0);
        store.save(app);
        SceneEdit sceneEdit = Robolectric.buildActivity(SceneEdit.class,
                new Intent(app, SceneEdit.class).putExtra("sc", "Board")).setup().get();

        ViewGroup stage = (ViewGroup) ((ViewGroup) sceneEdit.findViewById(android.R.id.content)).getChildAt(0);
        View one = ((ViewGroup) stage.getChildAt(0)).getChildAt(0);
        one.performLongClick();
        // Confirming the offered dialog with its positive button, then idling the looper, lets the
        // deletion run before the scene is saved.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        sceneEdit.onBackPressed();

        Scene stored = DataStore.loadActive(app).getScene("Board");
        assertEquals(1, stored.getElementCount());
        // Only "Two" is left, which shows that the long press removed the element whose box it hit
        // and not the other one.
        assertEquals("Two", stored.getElementAt(0).getName());
    }

    // a doodle element's picture is drawn in DoodleEdit by touch and saved back into the element
    @Test
    public void doodleDrawnByTouchIsSavedIntoTheElement() {
        // Mounted storage is set before the editor opens, so the doodle has somewhere to write its
        // picture file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SceneEdit sceneEdit = openEmptyBoard();
        ShadowActivity.IntentForResult request = addFromMenu(sceneEdit, ElementType.DOODLE);
        SceneEditElement elementEdit = Robolectric.buildActivity(SceneEditElement.class, request.intent).setup().get();

        // Argument button 1 of a doodle element starts DoodleEdit for a result. The request is
        // kept so that its intent can be matched on return.
        elementEdit.argSelectButtons[1].performClick();
        ShadowActivity.IntentForResult drawing = shadowOf(elementEdit).getNextStartedActivityForResult();
        DoodleEdit doodle = Robolectric.buildActivity(DoodleEdit.class, drawing.intent).setup().get();
        doodle.canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        doodle.canvas.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 100, 100, 0));
        // Down at 10,10, a move to 100,100 and up at 200,150 make the single stroke that the
        // assertion below counts.
        doodle.canvas.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 200, 150, 0));
        doodle.onBackPressed();
        // Two results travel in turn: DoodleEdit's goes to the element editor, then the element
        // editor's goes to SceneEdit.
        shadowOf(elementEdit).receiveResult(drawing.intent, shadowOf(doodle).getResultCode(),
                shadowOf(doodle).getResultIntent());
        elementEdit.onBackPressed();
        shadowOf(sceneEdit).receiveResult(request.intent, shadowOf(elementEdit).getResultCode(),
                shadowOf(elementEdit).getResultIntent());
        sceneEdit.onBackPressed();

        DoodleElement stored = (DoodleElement) DataStore.loadActive(app).getScene("Board").getElementAt(0);
        assertEquals(1, doodle.canvas.strokes.size());
        // A picture file of nonzero length shows that the drawing was written out and that its
        // path was saved with the element.
        assertTrue(new File(stored.getImageHolder().getPath()).length() > 0);
    }

    // with no storage a new doodle element has no picture file, and is added all the same
    @Test
    public void doodleAddedWithNoStorageIsStoredWithoutAFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        SceneEdit sceneEdit = openEmptyBoard();
        ShadowActivity.IntentForResult request = addFromMenu(sceneEdit, ElementType.DOODLE);
        SceneEditElement elementEdit = Robolectric.buildActivity(SceneEditElement.class, request.intent).setup().get();
        elementEdit.onBackPressed();
        shadowOf(sceneEdit).receiveResult(request.intent, shadowOf(elementEdit).getResultCode(),
                shadowOf(elementEdit).getResultIntent());
        sceneEdit.onBackPressed();
        // The element editor is closed without any edits. The element is still stored, with a null
        // image path, because no storage was available.
        assertEquals(null, ((DoodleElement) DataStore.loadActive(app).getScene("Board").getElementAt(0)).getImageHolder().getPath());
    }

    // back on the properties tab after an event tab, the editor holds its rows and geometry once
    @Test
    public void propertiesTabRevisitedHoldsItsRowsOnce() {
        SceneEdit sceneEdit = storeAndOpen(ElementType.BUTTON);
        drag(sceneEdit, 5, 5, 0, 0);
        SceneEditElement edit = Robolectric.buildActivity(SceneEditElement.class,
                shadowOf(sceneEdit).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup args = (ViewGroup) edit.findViewById(R.id.arg_container);
        // The row count is taken before the tabs change, and the same count is expected after
        // coming back, so returning to tab 0 must not add its rows a second time.
        int rows = args.getChildCount();
        edit.getActionBar().getTabAt(1).select();
        edit.getActionBar().getTabAt(0).select();
        assertEquals(rows, args.getChildCount());
    }

    // a stroke filter whose minimum length is cleared is saved with no minimum
    @Test
    public void strokeFilterWithClearedMinimumLengthIsSaved() {
        DataStore store = DataStore.getForEditing(app);
        Task stroked = TaskRuns.task(TaskRuns.action(547, "%stroked", "yes"));
        store.addTaskToProject(stroked, 0);
        Scene scene = new Scene();
        scene.setName("Board");
        SceneElementBase e = SceneElementBase.create(app, ElementType.RECT);
        e.setName("One");
        e.setRect(new android.graphics.Rect(30, 40, 130, 90));
        // The task and the stroke filter both go on event slot 2, so that event has a filter to
        // edit.
        e.setTaskId(2, stroked.getTaskId());
        e.setFilter(2, new StrokeFilter());
        scene.addElement(e);
        store.addSceneToProject(scene, 0);
        store.save(app);
        SceneEdit sceneEdit = Robolectric.buildActivity(SceneEdit.class,
                new Intent(app, SceneEdit.class).putExtra("sc", "Board")).setup().get();
        drag(sceneEdit, 5, 5, 0, 0);
        SceneEditElement edit = Robolectric.buildActivity(SceneEditElement.class,
                shadowOf(sceneEdit).getNextStartedActivityForResult().intent).setup().get();
        // Tab 3 is selected here because the match field cleared next is looked up on that tab.
        edit.getActionBar().getTabAt(3).select();
        ((EditText) edit.findViewById(R.id.edittext_match)).setText("");
        edit.onBackPressed();
        shadowOf(sceneEdit).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        sceneEdit.onBackPressed();

        SceneElementBase saved = DataStore.loadActive(app).getScene("Board").getElementAt(0);
        // An emptied field is read back as a minimum length of 0 rather than being refused.
        assertEquals(0, ((StrokeFilter) saved.getFilter(2)).getMinLength());
    }

    // a slider 0..50 at 20 and a text element's text pass the element editor's checks and are saved
    @Test
    public void sliderRangeAndTextElementTextAreSaved() {
        // The text element is stored as element 0, so the slider added from the menu below becomes
        // element 1.
        SceneEdit sceneEdit = storeAndOpen(ElementType.TEXT);
        drag(sceneEdit, 5, 5, 0, 0);
        SceneEditElement text = Robolectric.buildActivity(SceneEditElement.class,
                shadowOf(sceneEdit).getNextStartedActivityForResult().intent).setup().get();
        text.argTexts[1].setText("Hello");
        text.onBackPressed();
        shadowOf(sceneEdit).receiveResult(text.getIntent(), shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
        sceneEdit.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
                Arrays.asList(SceneElementBase.visibleTypes()).indexOf(ElementType.SLIDER));
        SceneEditElement slider = Robolectric.buildActivity(SceneEditElement.class,
                shadowOf(sceneEdit).getNextStartedActivityForResult().intent).setup().get();
        // Argument fields 2, 3 and 4 receive 0, 50 and 20. These are read back as parameter
        // indexes 2, 3 and 4.
        slider.argTexts[2].setText("0");
        slider.argTexts[3].setText("50");
        slider.argTexts[4].setText("20");
        slider.onBackPressed();
        shadowOf(sceneEdit).receiveResult(slider.getIntent(), shadowOf(slider).getResultCode(), shadowOf(slider).getResultIntent());
        sceneEdit.onBackPressed();

        Scene stored = DataStore.loadActive(app).getScene("Board");
        assertEquals("Hello", stored.getElementAt(0).getParamValue(1));
        SceneElementBase saved = stored.getElementAt(1);
        // The three values are joined into one string so that a single assertion checks them all
        // and shows all three if it fails.
        assertEquals("0 50 20", saved.getParamIndex(2) + " " + saved.getParamIndex(3) + " " + saved.getParamIndex(4));
    }

    // a drag on the bottom right corner resizes the element where it stands
    @Test
    public void resizedElementKeepsItsPosition() {
        SceneEdit sceneEdit = storeAndOpen(ElementType.BUTTON);
        // The box is 100x50, from rect 30,40 to 130,90. A press at 95,45 is 5 px inside its bottom
        // right corner, and dragging it by 40,30 gives a size of 140x80.
        drag(sceneEdit, 95, 45, 40, 30);
        sceneEdit.onBackPressed();

        SceneElementBase stored = DataStore.loadActive(app).getScene("Board").getElementAt(0);
        // The position stays at 30,40 while the size becomes 100+40 by 50+30, which makes the
        // expected string "30,40 140x80".
        assertEquals("30,40 140x80", stored.getPositionString() + " " + stored.getSizeString());
    }
}
