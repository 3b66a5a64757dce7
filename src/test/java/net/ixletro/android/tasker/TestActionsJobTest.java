/*
 * Runs tasks of test actions through TaskRuns and reads the global variables they leave, using
 * TaskRuns.global. Each case puts its result into a named variable. The file and list cases first
 * set variables with action 547, so that a later clear or replacement can be seen.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestActionsJobTest {
    @Test
    public void stringTestPutsTheLengthInAVariable() throws Exception {
        // Action 345 in mode 0 on "hello" puts 5, the string's length, in %Len.
        assertNotNull(TaskRuns.run(TaskRuns.task(TaskRuns.action(345, 0, "hello", "%Len"))));
        assertEquals("5", TaskRuns.global("%Len"));
    }

    @Test
    public void fileTestReadsSizeAndTypeAndAMissingFileClearsTheVariable() throws Exception {
        // External storage is marked mounted before any file action runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Action 410 writes "abcd" to f.txt, so action 342 in mode 3 reads its size as 4 and in
        // mode 4 its type; %Gone is set to old before the missing file is tested, so a null %Gone
        // shows it was cleared.
        TaskRuns.run(TaskRuns.task(
                TaskRuns.action(410, "f.txt", "abcd", false, false),
                TaskRuns.action(342, 3, "f.txt", "%Size"),
                TaskRuns.action(342, 4, "f.txt", "%Type"),
                TaskRuns.action(547, "%Gone", "old"),
                TaskRuns.action(342, 3, "nothere.txt", "%Gone"),
                TaskRuns.action(547, "%After", "ran")));
        assertEquals("4", TaskRuns.global("%Size"));
        assertEquals("file", TaskRuns.global("%Type"));
        assertNull(TaskRuns.global("%Gone"));
        // no value is an error, which stops the task
        assertNull(TaskRuns.global("%After"));
    }

    @Test
    public void listResultReplacesTheWholeArray() throws Exception {
        // %Locals20 is set first, so a leftover element past the new list's end would show.
        TaskRuns.run(TaskRuns.task(
                TaskRuns.action(547, "%Locals20", "stale"),
                TaskRuns.action(547, "%one", "1"),
                TaskRuns.action(547, "%two", "2"),
                TaskRuns.action(347, 4, "", "%Locals")));
        // The list's order is not fixed, so its first three elements are gathered into a set that
        // must hold both names.
        assertTrue(new HashSet<String>(Arrays.asList(TaskRuns.global("%Locals1"), TaskRuns.global("%Locals2"),
                TaskRuns.global("%Locals3"))).containsAll(Arrays.asList("%one", "%two")));
        assertNull(TaskRuns.global("%Locals20"));
    }

    @Test
    public void netTestReadsConnectionTypeAndUnquotedSsid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The active network is a connected wifi network, which action 341 in mode 0 reports as
        // wifi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // the platform gives the name in quotes
        shadowOf(info).setSSID("Home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        TaskRuns.run(TaskRuns.task(
                TaskRuns.action(341, 0, "", "%Conn"),
                TaskRuns.action(341, 5, "", "%Ssid")));
        assertEquals("wifi", TaskRuns.global("%Conn"));
        // Mode 5 gives the connected network's name, checked without quotes.
        assertEquals("Home", TaskRuns.global("%Ssid"));
    }
}
