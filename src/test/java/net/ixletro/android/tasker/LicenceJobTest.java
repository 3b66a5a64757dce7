/*
 * Opens the Licence screen from Main's options menu and checks LicenseHelper's verdict under each
 * value of the static StoreBilling.paid flag. It also checks that an unlicensed state still
 * reaches task execution. The flag is set before the screen opens and reset after every test.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenceJobTest {

    @After
    public void unpaid() {
        // paid is static, so a true left by one test would make the next test licensed.
        StoreBilling.paid = false;
    }

    // opened from Main's options menu, as the user does
    static Licence open() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Menu item 16 must start Licence, and the screen is then built with the very intent Main
        // started.
        shadowOf(main).clickMenuItem(16);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Licence.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Licence.class, next).setup().get();
    }

    // the store answers unpaid and the server refuses the code: the licence stays invalid
    @Test
    public void buyingAndValidatingAreOfferedButRefused() {
        Licence l = open();
        Button action = (Button) l.findViewById(R.id.button_licence_action);
        // The button's first label is kept, to show that typing a code changes what the same
        // button offers.
        CharSequence buy = action.getText();
        action.performClick();
        // While unpaid, the first click leaves the screen open.
        assertFalse(l.isFinishing());
        ((EditText) l.findViewById(R.id.licence_code_edit)).setText("ABCD-1234");
        assertNotEquals(buy, action.getText());
        action.performClick();
        assertFalse(l.isFinishing());
        // The refused code leaves the result at RESULT_CANCELED and the app unlicensed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(l).getResultCode());
        assertFalse(LicenseHelper.isLicensed(RuntimeEnvironment.getApplication()));
    }

    // the check stays in force: unlicensed, a discreet photo (action 101) takes the visible camera
    @Test
    public void unlicensedPhotoIsNotDiscreet() throws Exception {
        TaskRuns.run(TaskRuns.task(TaskRuns.action(101)));
        Intent started;
        // Drains the started activities until one names CameraProxy, skipping any others started
        // along the way.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (started.getComponent() != null && started.getComponent().getClassName().contains("CameraProxy"))
                break;
        assertEquals(CameraProxy.class.getName(), started.getComponent().getClassName());
    }

    // only a paid store purchase closes the screen with a valid licence
    @Test
    public void paidPurchaseIsAccepted() {
        StoreBilling.paid = true;
        Licence l = open();
        // With paid true, one click on the same button closes the screen with RESULT_OK.
        l.findViewById(R.id.button_licence_action).performClick();
        assertTrue(l.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
        assertTrue(LicenseHelper.isLicensed(l));
    }
}
