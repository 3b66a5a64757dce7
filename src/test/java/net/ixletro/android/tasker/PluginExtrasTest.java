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
        assertTrue(PluginExtras.isVariableNameValid("%res2"));
        assertFalse(PluginExtras.isVariableNameValid("%Result"));
        assertFalse(PluginExtras.isVariableNameValid("%123"));
        assertFalse(PluginExtras.isVariableNameValid("%_ab"));
        assertFalse(PluginExtras.isVariableNameValid("result"));
        assertFalse(PluginExtras.isVariableNameValid(null));
    }

    @Test
    public void relevantVariablesTravelInTheIntentAndNeverComeBackNull() {
        Intent intent = new Intent();
        PluginExtras.setRelevantVariables(intent, new String[] { "%one", "%two" });
        assertArrayEquals(new String[] { "%one", "%two" }, PluginExtras.getRelevantVariables(intent.getExtras()));

        Bundle wrongType = new Bundle();
        wrongType.putString("net.ixletro.android.tasker.RELEVANT_VARIABLES", "%one");
        assertEquals(0, PluginExtras.getRelevantVariables(wrongType).length);
        assertEquals(0, PluginExtras.getRelevantVariables(new Bundle()).length);
        assertEquals(0, PluginExtras.getRelevantVariables(null).length);
    }

    @Test
    public void intentValueIsReadOnlyWhenPresentAndOfTheExactType() {
        Intent intent = new Intent().putExtra("count", 3).putExtra("name", "x");
        assertEquals(3, PluginExtras.getIntentValue(intent, "count", Integer.class, "test"));
        assertNull(PluginExtras.getIntentValue(intent, "count", Long.class, "test"));
        assertNull(PluginExtras.getIntentValue(intent, "missing", String.class, "test"));
        Bundle withNull = new Bundle();
        withNull.putString("name", null);
        assertNull(PluginExtras.getBundleValue(withNull, "name", String.class, "test"));
    }
}
