/*
 * Checks the PluginExtras helpers directly: which variable names a plugin may set, how the list of
 * relevant variables goes into an intent and comes back out, and how a bundle value is read by its
 * type.
 */
package net.ixletro.android.tasker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginExtrasTest {

    @Test
    public void variableNamesMustBeLocalAndNotAllDigits() {
        assertTrue(PluginExtras.isVariableNameValid("%result"));
        // A name starting with a capital letter is refused, as are an all-digit name, a doubled %,
        // a leading underscore and null.
        assertFalse(PluginExtras.isVariableNameValid("%Result"));
        assertFalse(PluginExtras.isVariableNameValid("%123"));
        assertFalse(PluginExtras.isVariableNameValid("%%123"));
        assertFalse(PluginExtras.isVariableNameValid("%_ab"));
        assertFalse(PluginExtras.isVariableNameValid(null));
    }

    @Test
    public void relevantVariablesTravelInTheIntentAndNeverComeBackNull() {
        Intent intent = new Intent();
        PluginExtras.setRelevantVariables(intent, new String[] { "%one", "%two" });
        assertArrayEquals(new String[] { "%one", "%two" }, PluginExtras.getRelevantVariables(intent.getExtras()));
        // A null bundle gives an empty array, not null.
        assertEquals(0, PluginExtras.getRelevantVariables(null).length);
    }

    @Test
    public void bundleValueIsReadOnlyWhenPresentAndOfTheExactType() {
        Bundle extras = new Bundle();
        extras.putInt("count", 3);
        extras.putString("name", null);
        assertEquals(3, PluginExtras.getBundleValue(extras, "count", Integer.class, "test"));
        // An int is not returned when Long is asked for, and a key mapped to null gives null just
        // as a missing key does.
        assertNull(PluginExtras.getBundleValue(extras, "count", Long.class, "test"));
        assertNull(PluginExtras.getBundleValue(extras, "missing", String.class, "test"));
        assertNull(PluginExtras.getBundleValue(extras, "name", String.class, "test"));
    }
}
