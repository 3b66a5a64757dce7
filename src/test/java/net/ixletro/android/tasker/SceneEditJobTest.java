package net.ixletro.android.tasker;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneEditJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sceneAddedFromMainHoldsItsEditedElement() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.getActionBar().getTabAt(EntityType.Scene.ordinal()).select();
        main.onOptionsItemSelected(new RoboMenuItem(10));
        LinearLayout nameRow = (LinearLayout) shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) nameRow.getChildAt(0)).setText("Board");
        nameRow.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        SceneEdit sceneEdit = Robolectric.buildActivity(SceneEdit.class, shadowOf(app).getNextStartedActivity()).setup().get();

        sceneEdit.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
                Arrays.asList(SceneElementBase.visibleTypes()).indexOf(ElementType.BUTTON));
        ShadowActivity.IntentForResult request = shadowOf(sceneEdit).getNextStartedActivityForResult();
        SceneEditElement elementEdit = Robolectric.buildActivity(SceneEditElement.class, request.intent).setup().get();
        elementEdit.argTexts[0].setText("Go");
        elementEdit.argTexts[1].setText("Press me");
        elementEdit.onBackPressed();
        shadowOf(sceneEdit).receiveResult(request.intent, shadowOf(elementEdit).getResultCode(),
                shadowOf(elementEdit).getResultIntent());
        sceneEdit.onBackPressed();

        Scene stored = DataStore.loadActive(app).getScene("Board");
        assertEquals(1, stored.getElementCount());
        assertEquals("Go", stored.getElementAt(0).getName());
        assertEquals("Press me", stored.getElementAt(0).getParamValue(1));
    }

    // a long press on an element offers its deletion; the stored scene no longer holds it
    @Test
    public void longPressedElementIsDeleted() {
        DataStore store = DataStore.getForEditing(app);
        Scene scene = new Scene();
        scene.setName("Board");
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
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        sceneEdit.onBackPressed();

        Scene stored = DataStore.loadActive(app).getScene("Board");
        assertEquals(1, stored.getElementCount());
        assertEquals("Two", stored.getElementAt(0).getName());
    }

    // a doodle element's picture is drawn in DoodleEdit by touch and saved back into the element
    @Test
    public void doodleDrawnByTouchIsSavedIntoTheElement() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataStore store = DataStore.getForEditing(app);
        Scene scene = new Scene();
        scene.setName("Board");
        store.addSceneToProject(scene, 0);
        store.save(app);
        SceneEdit sceneEdit = Robolectric.buildActivity(SceneEdit.class,
                new Intent(app, SceneEdit.class).putExtra("sc", "Board")).setup().get();
        sceneEdit.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
                Arrays.asList(SceneElementBase.visibleTypes()).indexOf(ElementType.DOODLE));
        ShadowActivity.IntentForResult request = shadowOf(sceneEdit).getNextStartedActivityForResult();
        SceneEditElement elementEdit = Robolectric.buildActivity(SceneEditElement.class, request.intent).setup().get();

        elementEdit.argSelectButtons[1].performClick();
        ShadowActivity.IntentForResult drawing = shadowOf(elementEdit).getNextStartedActivityForResult();
        DoodleEdit doodle = Robolectric.buildActivity(DoodleEdit.class, drawing.intent).setup().get();
        doodle.canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        doodle.canvas.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 100, 100, 0));
        doodle.canvas.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 200, 150, 0));
        doodle.onBackPressed();
        shadowOf(elementEdit).receiveResult(drawing.intent, shadowOf(doodle).getResultCode(),
                shadowOf(doodle).getResultIntent());
        elementEdit.onBackPressed();
        shadowOf(sceneEdit).receiveResult(request.intent, shadowOf(elementEdit).getResultCode(),
                shadowOf(elementEdit).getResultIntent());
        sceneEdit.onBackPressed();

        DoodleElement stored = (DoodleElement) DataStore.loadActive(app).getScene("Board").getElementAt(0);
        assertEquals(1, doodle.canvas.strokes.size());
        assertTrue(new File(stored.getImageHolder().getPath()).length() > 0);
    }
}
