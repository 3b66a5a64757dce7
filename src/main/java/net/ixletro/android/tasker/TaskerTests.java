/*
 * Answers tests about the app itself: whether a given action, event or state code is available,
 * and the names of tasks, profiles, scenes, global variables and local variables. evaluate takes
 * an AvailabilityKind ordinal. The three availability kinds parse the input as an integer code and
 * answer "yes" or "no"; the listing kinds return a TestResult holding a list. Names come from
 * DataStore and VariableStore, and local variables come from the Bundle passed in.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class TaskerTests {
    private static final int[] resourceIds = { R.string.test_tasker_action_avail, R.string.test_tasker_event_avail, R.string.test_tasker_state_avail, R.string.test_tasker_global_vars, R.string.test_tasker_local_vars, R.string.test_system_acts, R.string.test_system_profs, R.string.test_system_scenes };

    /**
     * True for the three kinds that take a code and answer "yes" or "no", false for the listing
     * kinds.
     */
    public static boolean isAvailable(final int option) {
        return ((AvailabilityKind.values()[option] == AvailabilityKind.ActionAvailable) || (AvailabilityKind.values()[option] == AvailabilityKind.EventAvailable) || (AvailabilityKind.values()[option] == AvailabilityKind.StateAvailable));
    }

    public static TestResult evaluate(final Context context, final int option, final String value, final Bundle localVariables) {
        final AvailabilityKind property = AvailabilityKind.values()[option];

        TestResult result = null;

        // For the availability kinds, input that doesn't parse as an integer, such as "abc", or an
        // unknown code leaves the result null. The caller then receives null instead of a
        // TestResult.
        switch (property) {
            case ActionAvailable:
                {
                    final Integer actionId = FileUtil.parseInteger(value);
                    if (actionId != null && ActionSpecs.isValidCode(actionId)) {
                        final boolean isSupported = ActionSpecs.isAvailable(actionId);
                        result = new TestResult(isSupported ? "yes" : "no");
                    }
                }
                break;

            case EventAvailable:
                {
                    final Integer eventId = FileUtil.parseInteger(value);
                    if (eventId != null && EventSpecs.isKnownCode(eventId)) {
                        final boolean isSupported = EventSpecs.isEnabled(eventId.intValue());
                        result = new TestResult(isSupported ? "yes" : "no");
                    }
                }
                break;

            case StateAvailable:
                {
                    final Integer stateId = FileUtil.parseInteger(value);
                    if (stateId != null && StateRegistry.hasState(stateId)) {
                        final boolean isSupported = StateRegistry.isStateAvailable(stateId);
                        result = new TestResult(isSupported ? "yes" : "no");
                    }
                }
                break;

            case Tasks:
                final List<String> taskNames = DataStore.getInstance(context).getTaskNames();
                result = new TestResult(taskNames);
            	break;

            case Profiles:
                final List<String> profileNames = DataStore.getInstance(context).getProfileNames();
                result = new TestResult(profileNames);
            	break;

            case Scenes:
                // Scene names are requested in alphabetical order.
                List<String> sceneNames = DataStore.getInstance(context).getSceneNames(-2, SceneSort.Alpha, true);
                result = new TestResult(sceneNames);
            	break;

            case GlobalVars:
                // An empty global variable list leaves the list null rather than empty.
                result = new TestResult();
                final List<String> globalVarNames = VariableStore.getUserVarNames(context);
                if (globalVarNames.size() > 0) {
                	result.list = globalVarNames;
                }
            	break;

            case LocalVars:
                result = new TestResult();
                // Only the Bundle's keys are reported, not their values. An empty Bundle also
                // leaves the list null.
                if (localVariables.size() > 0) {
                    result.list = new ArrayList<String>();
                    for (String s : localVariables.keySet()) {
                        result.list.add(s);
                    }
                }
            	break;

        }

        return result;
    }

    public static String[] getNames(Resources resources) {
    	return (ResourceUtil.getStrings(resources, resourceIds));
    }

    /**
     * Only codes 22 to 24 map, to the three availability kinds; the listing kinds have no code
     * here, and any other value gives -1.
     */
    public static int toPropertyIndex(final int option) {
        AvailabilityKind property = null;
        switch (option) {
            case 22:
                property = AvailabilityKind.ActionAvailable;
                break;
            case 23:
                property = AvailabilityKind.EventAvailable;
                break;
            case 24:
                property = AvailabilityKind.StateAvailable;
                break;
        }

        return ((property == null) ? -1 : property.ordinal());
    }

    /**
     * Converts an ordinal back to its kind. An out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static AvailabilityKind toProperty(final int propertyIndex) {
        return AvailabilityKind.values()[propertyIndex];
    }
}
