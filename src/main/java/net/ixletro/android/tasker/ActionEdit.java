/*
 * Edits one task action in an activity, or builds one to run at once, and hands the result back to
 * the caller or to the execution service. onCreate picks the starting action from the saved or
 * incoming bundle (a new action code, a packed action, or nothing, which opens the action
 * chooser). setUIFromAction then draws up to ten argument rows from the action's argument types
 * and its code, and picker, spinner, seekbar and click handlers change those rows and the action.
 * Leaving goes through validateAndFinish: validateUiValues checks the widgets, setActionFromUI
 * copies them into the action, and commitAction either returns the packed action or runs it.
 * editingArgNo and launchingActivity are set before any picker or child activity starts, and
 * onActivityResult and onPause read them back.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * An argument-editing activity that also listens to its own text fields, spinners and list-builder
 * drags. The shared state that ties the handlers together is the action being edited, the number
 * of the argument row a picker is filling (editingArgNo), and whether a child activity is being
 * launched.
 */
public class ActionEdit extends HasArgsEdit
implements
    TextWatcher,
    AdapterView.OnItemSelectedListener,
    ListBuilderListener
{
    private static final String TAG = "ActionEdit";

    /**
     * Static, so the engine query done by loadTtsEngines runs once and is reused by every
     * instance. onDestroy sets it back to null, so the next instance queries the package manager
     * again.
     */
    static List ttsEngines = null;
    /**
     * Voice names from the last engine data check (request 50). They are taken from the
     * "availableVoices" extra or, failing that, from the data-file names. They are saved under
     * "ttsv" and cleared whenever the engine picker is reopened.
     */
    private static ArrayList ttsVoices = null;
    /**
     * -1 means no voice is chosen. It is reset when the engine picker opens and kept across
     * recreation under "ttse".
     */
    static int ttsVoiceIndex = -1;
    /**
     * Engine package of the current check. onActivityResult compares it with one fixed package
     * name so that result code 0 also counts as success for that engine.
     */
    String ttsEnginePackage;

    private CheckBox continueOnErrorCheckBox;
    private LinearLayout continueOnErrorLayout;
    EditText labelEditText;
    private CheckBox labelCheckBox;
    private LinearLayout labelLayout;
    /**
     * Drag helper for the list builder. onCreate creates it, refreshListBuilder attaches it to the
     * list, onElementDropped reads the dragged item, and onDestroy releases it.
     */
    ContextInfo listDragHelper;
    MyScrollView contentScroller;
    private LinearLayout listBuilderLayout;
    private ImageButton newButton;
    ListView listBuilderView;
    /**
     * The action being edited. It stays null only while the first action chooser is open, and
     * nearly every handler assumes it is set.
     */
    TaskAction action;
    /**
     * The action's position in its task, read from the "actioncode" extra, or -1. It forms the
     * numbered subtitle, is checked against a goto target in validation, and is returned as
     * "actionindex".
     */
    private int actionIndex;
    /**
     * Every startup read uses this bundle: the intent extras on a fresh start, or the nested
     * "savedState" bundle after recreation. onSaveInstanceState writes the current packed action
     * back into it under "aci".
     */
    private Bundle savedState;

    /**
     * Object name to class name pairs, parsed from the "jos" string array. They are passed to
     * every FunctionUtil.resolve call and listed first by the object picker.
     */
    private HashMap jsOptions;
    /**
     * Opened on demand by openSelectedCamera and kept open for repeated queries. It is released on
     * pause and when the camera spinner changes.
     */
    private Camera camera;
    private JsInterpreter jsInterpreter;
    /**
     * Name of the scene being edited, from the "sc" extra. When set, element lookups for this
     * scene read sceneElements instead of the data store.
     */
    private String sceneName;
    /**
     * Each entry holds an element name and an ElementType constant name, joined by the separator
     * "::dvd::". getListValues and findElementType split on that separator and use parts[0] and
     * parts[1].
     */
    private ArrayList sceneElements;
    private ArrayList dataSourceNames;
    /**
     * Set by onUserLeaveHint while an immediate-run action is open and no child activity is being
     * started. onPause then finishes and resets the execution service.
     */
    private boolean finishOnLeave;
    /**
     * Stream volume from before the user first dragged a volume seekbar. -1 means nothing is saved
     * and there is nothing to restore.
     */
    private int savedStreamVolume;
    /**
     * None means the action is being edited for a task and is returned as a result. Any other
     * value runs it on commit. Exe also switches getData to the live store instead of the editing
     * copy.
     */
    RunMode runMode;
    /**
     * Labels of the task's actions, from "lbl". They feed the duplicate-label check, the goto
     * label picker and the missing-label warning.
     */
    private List labels;
    /**
     * The label the action had when editing began. It lets the duplicate check accept the action
     * keeping its own label.
     */
    private String initialLabel;
    /**
     * Upper bound for a goto target index, from "noa". The default of 99 applies when the extra is
     * missing.
     */
    private int numberOfActions;

    /**
     * Sets the state to "nothing loaded": -1 volume sentinel, no scene context, edit mode, and the
     * default action count. onCreate then overrides these from the bundle.
     */
    public ActionEdit()
    {
        jsOptions = null;
        camera = null;
        jsInterpreter = null;
        sceneName = null;
        sceneElements = null;
        dataSourceNames = null;
        finishOnLeave = false;
        savedStreamVolume = -1;

        runMode = RunMode.None;
        labels = null;
        initialLabel = null;
        numberOfActions = 99;
    }

    /**
     * Rebuilds the list builder adapter when the current action uses one, and updates the layout's
     * visibility either way.
     */
    final void refreshListBuilder()
    {
        if (isListBuilderShown())
        {
            // The heading resource depends on whether the action code is 551.
            FileUtil.setLabelText(this, R.id.list_builder_label,
                    (action != null && action.getCode() == 551) ? 99 : 1154);
            // initListHelper must run before getListHelper is used. The selection mode set on the
            // next line is then overwritten by the code-dependent mode below.
            action.initListHelper(this, LayoutStyle.Standard);
            action.getListHelper().setSelectionMode(SelectionMode.Single);
            ListElement2 builder = action.getListHelper();
            // Only code 551 allows selecting an item. Other list-builder actions show items
            // without a selection.
            builder.setSelectionMode((action.getCode() == 551) ? SelectionMode.Single : SelectionMode.None);
            // The adapter is built in Build mode with the drag helper. That is why the helper is
            // attached to the list right after.
            listBuilderView.setAdapter(builder.createAdapter(this, listDragHelper, DisplayMode.Build, null));
            listDragHelper.attach(this, listBuilderView);
            ((ListAdapter) listBuilderView.getAdapter()).setOnItemClickListener(new ListBuilderAdapterListener(this));
            // The scroller's nesting workaround is on only while a list is shown inside it, and
            // the else branch turns it off for actions without a list.
            contentScroller.setNestingWorkaround(true);
        }
        else
            contentScroller.setNestingWorkaround(false);

        // Runs in both branches, so switching to an action without a list hides a list left over
        // from the previous action.
        updateListBuilderVisibility();
    }

    /**
     * Called after any add, move or delete. It refreshes the adapter, reshows or hides the list by
     * its new count, and redraws the linked argument row, which may depend on the list.
     */
    final void reloadListBuilder()
    {
        action.getListHelper().refreshAdapter();
        updateListBuilderVisibility();
        updateLinkedArg();
    }

    /**
     * Setting the field to null afterwards makes the next openSelectedCamera open a camera again
     * instead of returning the released one.
     */
    private void releaseCamera()
    {
        if (camera != null)
        {
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns the cached camera, or opens the one picked in argument 0. The result is null when no
     * matching camera exists, and every caller has to cope with that.
     */
    private Camera openSelectedCamera()
    {
        if (camera == null)
        {
            TaskerLog.debug(TAG, "get selected cam");

            // Argument 0 is the camera spinner. Any nonzero selection maps to index 1, so
            // selection 2 is also treated as index 1.
            int cameraTaskerIndex = getArg(0);
            int taskerIndex = (cameraTaskerIndex != 0) ? 1 : 0;
            // -1 means no camera with that facing was found. The field then stays null and null is
            // returned.
            int cameraIndex = CameraProxy.getCameraIndex(taskerIndex);
            if (cameraIndex == -1)
            {
                TaskerLog.warn(TAG,
                        "couldn't get cam index for tasker index " +
                            cameraTaskerIndex);
            }
            else
                camera = CameraProxy.open(cameraIndex,
                        TAG, "getSelectedCamera");

            TaskerLog.debug(TAG, "get sel done");
        }
        else
            TaskerLog.debug(TAG, "return existing cam");

        return camera;
    }

    /**
     * Stops the running script started from the action button of code 129.
     */
    final void stopJsi()
    {
        TaskerLog.debug(TAG, "stop JSI");

        if (jsInterpreter == null)
            TaskerLog.warn(TAG, "stopJSI: null");
        else
        {
            jsInterpreter._stop();
            jsInterpreter = null;
        }

        // Button 0 was hidden when the script started (see onClick). Showing it here lets the user
        // run the script again.
        argActionButtons[0].setVisibility(View.VISIBLE);
    }

    /**
     * Whether the value in argument 0 supports audio. It decides which of two rows code 133 shows
     * and whether its number field is checked.
     */
    private boolean isAudioArgSupported()
    {
        return ActionSpecs.isAudioSupported(getArg(0));
    }

    /**
     * Builds display names in the same order as ttsEngines, so the choice listener can index
     * ttsEngines with the picked position.
     */
    private void showTtsEnginePicker()
    {
        String [] items = new String[ttsEngines.size()];
        for (int i=0; i < items.length; i++)
        {
            items[i] = getPackageManager().getApplicationLabel(
                    ((ResolveInfo)ttsEngines.get(i)).activityInfo.applicationInfo).toString();
            // An engine whose label is empty is shown as a lowercase resource string in angle
            // brackets, so the row is not blank.
            if (TextUtils.isEmpty(items[i]))
                items[i] = "<" + ResourceUtil.getString(this, 1614, new Object[0]).toLowerCase() + ">";
        }

        ListPickerDialog.newInstanceWithTitleRes(this, new TtsEngineChoiceListener(this), 1445)
            .setNames(items).show(this);
    }

    /**
     * Name of the scene that argument 0 refers to, for element lookups.
     */
    private String getSceneArgName()
    {
        String name = FileUtil.getText(argEdits[0]);
        // A variable reference cannot be looked up. Inside a scene edit it is replaced by that
        // scene's name, for example "%target" becomes sceneName, and otherwise the text is used as
        // typed.
        return (name.startsWith("%") && sceneName != null) ? sceneName : name;
    }

    /**
     * Opens the action chooser. It is used both to replace the whole action (editingArgNo -1) and
     * to fill an action-name argument (editingArgNo set).
     */
    void showActionDialog()
    {
        ActionSelectDialog dialog = new ActionSelectDialog(this);

        // Reset before showing. The dialog's dismiss and cancel listeners use it to tell a handled
        // choice from a plain dismissal.
        dialogHandled = false;

        // With no action yet there is nothing to preselect. Otherwise the current code and its
        // category are preselected. The second flag is true whenever the action runs on commit.
        if (action == null)
        {
            dialog.configure(
                    true,
                    runMode != RunMode.None);
        }
        else
        {
            dialog.setSelected(action.getCode());

            dialog.configureWithCategory(
                    false,
                    runMode != RunMode.None,
                    ActionSpecs.getCategory(action.getCode()));
        }

        dialog.setOnDismissListener(new ActionDialogDismissListener(this, dialog));
        dialog.setOnCancelListener(new ActionDialogCancelListener(this));
        // The content is hidden while choosing. applyActionChoice makes it visible again unless
        // the choice finishes the activity.
        contentScroller.setVisibility(View.INVISIBLE);
        dialog.show();
        currentDialog = dialog;
    }

    /**
     * Records the dialog in currentDialog, as showActionDialog does, so the base class can reach
     * the open dialog.
     */
    private void showDialogFor(android.app.Dialog dialog)
    {
        dialog.show();
        currentDialog = dialog;
    }

    /**
     * Element names of the scene named by profileName that can take the current action code.
     */
    private List getElementNamesForAction(String profileName)
    {
        return getListValues(profileName, action.getCode());
    }

    /**
     * Returns element names from one of two sources. For the scene being edited they come from
     * sceneElements. For any other scene they come from the data store, and an unknown scene gives
     * an empty list.
     */
    private List getListValues(
            String profileName,
            int actionCode)
    {
        List values;

        if (sceneName != null && sceneName.equals(profileName))
        {
            values = new ArrayList();
            for (String se: (ArrayList<String>) sceneElements)
            {
                // For example "Name::dvd::TYPE" splits into the name "Name" and the element type
                // constant "TYPE".
                String [] parts = se.split("::dvd::");
                // actionCode -1 means no filter: every element name is returned. The seekbar
                // maximum for code 67 uses this count.
                if (actionCode == -1)
                {
                    values.add(parts[0]);
                    continue;
                }
                // An element is kept only when its type's event indices contain the action code.
                // The break stops a name from being added twice.
                int [] ecs = SceneElementBase.getEventIndices(ElementType.valueOf(parts[1]));
                for (int ec: ecs)
                    if (ec == actionCode)
                    {
                        values.add(parts[0]);
                        break;
                    }
            }
        }
        else
        {
            ProfileDataSource dms = getData();
            values = dms.hasScene(profileName) ? dms.getElementNames(profileName, actionCode) : new ArrayList();
        }

        return values;
    }

    /**
     * Shows a single-tap picker over a collection. It records callbackCode as editingArgNo so the
     * choice listener knows which row to fill.
     */
    private void showMultiChoice(
            int callbackCode,
            int titleId,
            Collection items,
            int noItemsMessageId)
    {
        editingArgNo = callbackCode;

        // An empty collection shows the warning instead of a picker. noItemsMessageId -1 turns the
        // warning off, so an empty picker is shown.
        if (items.size() == 0 && noItemsMessageId != -1)
            FileUtil.showWarning(this, noItemsMessageId, new Object[0]);
        else
        {
            ListPickerDialog picker = ListPickerDialog.newInstanceWithTitleRes(this, new ArrayChoiceListener(this, callbackCode), titleId);
            // The test is on the exact runtime class. Any collection other than these three lists
            // is cast to Set and shown through the sorted-name path, for example a calendar
            // keySet. Callers must therefore pass one of the three lists or a Set.
            if (items.getClass() != List.class &&
                    items.getClass() != ArrayList.class &&
                    items.getClass() != LinkedList.class)
                picker.setSortedNames((Set)items);
            else
                picker.setItemNames((List)items);
            picker.show(this);
        }
    }

    /**
     * Builds two parallel arrays, object names and short type names, from three sources: global
     * option objects, registry objects merged with local option objects and sorted, and builtins
     * when requested. The chosen entry is handed to the listener with argNo.
     */
    private void showJavaObjectPicker(int titleId, int argNo, boolean withBuiltins)
    {
        JavaObjectRegistry registry = FunctionUtil.javaObjects;
        // optionCount counts every option, and names.size() is taken before local options are
        // appended to names. Each option fills exactly one slot either way, so the arrays fit.
        // With 1 global option, 1 local option, 3 registry names and no builtins the arrays hold 5
        // entries.
        int optionCount = (jsOptions == null) ? 0 : jsOptions.size();
        List names = registry.getNames();
        String[] builtinNames;
        if (withBuiltins)
            builtinNames = FunctionUtil.getBuiltinNames();
        else
            builtinNames = new String[0];
        String[] objectNames = new String[optionCount + names.size() + builtinNames.length];
        String[] typeNames = new String[objectNames.length];

        int index;
        if (jsOptions != null)
        {
            index = 0;
            for (Map.Entry entry : (Set<Map.Entry>) jsOptions.entrySet())
            {
                // Global options take the front slots in map iteration order. Local ones are
                // joined to their type with a newline and appended to names, so they are sorted
                // along with the registry names.
                if (!VariableStore.isLocalName((String) entry.getKey()))
                {
                    objectNames[index] = (String) entry.getKey();
                    typeNames[index] = FunctionUtil.shortClassName((String) entry.getValue());
                    index++;
                    continue;
                }
                names.add(entry.getKey() + "\n" + entry.getValue());
            }
        }
        else
            index = 0;

        // Only the registry and local names are sorted. The global options before them and the
        // builtins after them keep their order.
        Collections.sort(names);

        int nameNo = 0;
        while (nameNo < names.size())
        {
            String name = (String) names.get(nameNo);
            String typeName;
            // A newline marks a local option appended above. It splits back into name and type
            // instead of looking the name up in the registry.
            if (name.contains("\n"))
            {
                // entry from the options: name and type separated by a newline
                String[] parts = name.split("\\n");
                name = parts[0];
                typeName = parts[1];
            }
            else
            {
                // For a registry object the type comes from the registry's class. An unknown class
                // leaves the subtitle empty.
                Class objectClass = registry.classOf((String) names.get(nameNo));
                if (objectClass != null)
                    typeName = FunctionUtil.shortClassName(objectClass.getName());
                else
                    typeName = "";
            }
            objectNames[index] = name;
            typeNames[index] = typeName;
            nameNo++;
            index++;
        }

        // builtinClasses is indexed in step with builtinNames, so both arrays must list builtins
        // in the same order.
        Class[] builtinClasses = FunctionUtil.getBuiltinClasses();
        int builtinNo = 0;
        while (builtinNo < builtinNames.length)
        {
            objectNames[index] = builtinNames[builtinNo];
            typeNames[index] = FunctionUtil.shortClassName(builtinClasses[builtinNo].getName());
            builtinNo++;
            index++;
        }

        // Only an empty result across all three sources gives the toast instead of a picker.
        if (objectNames.length == 0)
            FileUtil.showToast(this, 1802, new Object[0]);
        else
            ListPickerDialog.newInstanceWithTitleRes(this, new JavaObjectChoiceListener(this, objectNames, argNo), 1547)
                .setNames(objectNames).setSubtitles(typeNames).show(this);
    }

    /**
     * Single-choice version of showChoiceList. The multi-select flag is false, so the list order
     * is left alone.
     */
    private void showSingleChoice(
            int callbackCode,
            int titleId,
            String[] items,
            int noItemsMessageId)
    {
        showChoiceList(callbackCode, titleId, items, noItemsMessageId, false);
    }

    /**
     * Shows a picker over a string array. Like showMultiChoice it first records callbackCode as
     * editingArgNo, and it warns instead when the array is empty and a message is given.
     */
    private void showChoiceList(
            final int callbackCode,
            int titleId,
            String[] items,
            int noItemsMessageId,
            boolean multiSelect)
    {
        editingArgNo = callbackCode;

        if (items.length == 0 && noItemsMessageId != -1)
            FileUtil.showWarning(this, noItemsMessageId, new Object[0]);
        else
        {
            ListPickerDialog picker = ListPickerDialog.newInstanceWithTitleRes(this, new ArrayChoiceListener(this, callbackCode), titleId);
            picker.setNames(items);
            // Only the script-file picker passes true here. The picker is then told to keep the
            // order of the items as given.
            if (multiSelect)
                picker.reorderToOriginal();
            picker.show(this);
        }
    }

    /**
     * Lists known class names for the given field. Each entry's label is the simple name and its
     * subtitle the package. Entries are coloured red when ClassFinder cannot find the class.
     */
    private void showVariablePicker(EditText et, boolean functionCompletion)
    {
        String [] classNames = FunctionUtil.getClassNames(this);

        List labels = new ArrayList();
        List groups = new ArrayList();
        int[] colours = new int[classNames.length];
        int textColour = ThemeUtil.getColour(this, android.R.attr.textColorPrimary);
        int errorColour = ThemeUtil.getColour(this, R.attr.colourRed);
        int i = 0;
        for (String className: classNames)
        {
            // Splits at the last dot: "java.io.File" gives the label "File" and the group
            // "java.io".
            int dotIndex = className.lastIndexOf('.');
            labels.add(className.substring(dotIndex + 1, className.length()));
            groups.add(className.substring(0, dotIndex));
            String[] parts = FunctionUtil.splitClassName(className);
            // The lookup uses the first part from splitClassName, not the full string.
            colours[i++] = ((ClassFinder.find(parts[0]) == null) ? errorColour : textColour);
        }

        // labels has one entry per class name, so it is empty only when FunctionUtil returned no
        // names.
        if (labels.size() == 0)
            FileUtil.showToast(this, 1802, new Object[0]);
        else
            ListPickerDialog.newInstanceWithTitleRes(this, new JavaClassChoiceListener(this, groups, labels,
                        false, et), 150)
                .enableLongClicks(1927).setItemNames(labels).setSubtitleList(groups).setColors(colours).show(this);
    }

    /**
     * Lists the methods of whatever the script text resolves to. The display strings are built
     * from each method's class and template, and selection goes to JavaFunctionChoiceListener,
     * which writes into field v.
     */
    private void showFunctionPicker(
            String scriptText,
            EditText v)
    {
        List<String> names = new ArrayList<String>();
        List<Integer> flags = new ArrayList<Integer>();
        List<Class> classes = new ArrayList<Class>();
        List templates = new ArrayList();
        // Resolves with RefMode.Both and jsOptions, so option objects resolve as well as registry
        // and class names.
        ReflectTarget rt =
            FunctionUtil.resolve(
                    this, scriptText, RefMode.Both, null,
                    null, null, jsOptions, "listFuncs");
        HashMap options = jsOptions;
        // Fills four lists in step: names, classes, templates and flags. The loop below relies on
        // them having the same length and order.
        FunctionUtil.listMethods(rt, names, classes, templates, flags);

        int textColour = ThemeUtil.getColour(this, android.R.attr.textColorPrimary);
        int errorColour = ThemeUtil.getColour(this, R.attr.colourRed);

        if (names.isEmpty())
            FileUtil.showToast(this, 1802, new Object[0]);
        else
        {
            String[] dispNames = new String[names.size()];
            int[] colours = new int[names.size()];
            for (int i=0; i < names.size(); i++)
            {
                String commentPrefix;
                // A method whose name equals the resolved target's name is renamed "new". Its
                // description is prefixed with the target's short type name when a type is known.
                if (names.get(i).equals(rt.name))
                {
                    names.set(i, "new");
                    if (rt.typeName != null)
                        commentPrefix = FunctionUtil.shortClassName(rt.typeName);
                    else
                        commentPrefix = null;
                }
                else
                    commentPrefix = null;
                dispNames[i] = FunctionUtil.describeMethod(classes.get(i),
                        (List)templates.get(i), commentPrefix);
                // Bit 1 of a method's flags picks the normal text colour. Methods without it are
                // drawn in the error colour.
                colours[i] = (flags.get(i).intValue() & 1) > 0 ? textColour : errorColour;
            }

            ListPickerDialog.newInstanceWithTitleRes(this, new JavaFunctionChoiceListener(this, names, dispNames, v), 1566)
                .setItemNames(names).setSubtitles(dispNames).setColors(colours).show(this);
        }
    }

    /**
     * Opens another ActionEdit for one list-builder item, in edit mode with no running. The item's
     * result comes back to onActivityResult as request 5.
     */
    static void editListItem(ActionEdit edit, int index, TaskAction selected)
    {
        Intent intent = new Intent(edit, ActionEdit.class);
        intent.putExtra("raf", RunMode.None.toString());
        // The child reads "actioncode" into its actionIndex, so the item index comes back in the
        // child's "actionindex" result.
        intent.putExtra("actioncode", index);
        // A count of 1 sets the child's numberOfActions, which bounds goto targets inside the
        // item.
        intent.putExtra("noa", 1);
        if (selected != null)
        {
            // Codes 1000 and above are checked for an installed provider first. Without one an
            // error is shown and no child is started.
            if (selected.getCode() >= 1000 && !BundleUtil2.isInstalled(ActionCategory.Action, selected.getCode()))
            {
                FileUtil.showError(edit, 372, new Object[0]);
                return;
            }
            // The existing item action is passed packed under "aci", so the child opens it for
            // editing instead of showing the action chooser.
            intent.putExtra("aci", selected.pack(0).toBundle());
        }
        edit.startActivityForResult(intent, 5);
    }

    /**
     * Static entry point so listener classes can start an activity through the launchingActivity
     * bookkeeping of startActivityChecked.
     */
    static void launchChecked(ActionEdit edit, Intent intent, int requestCode)
    {
        edit.startActivityChecked(intent, requestCode);
    }

    /**
     * With save true, records the stream's current volume before the seekbar previews a new level.
     * With save false, puts that saved level back and clears it. Codes with no stream are ignored.
     */
    private void saveRestoreStreamVolume(boolean save, int code)
    {
        int streamId = ActionSpecs.getStream(code);
        // -1 means the action code has no audio stream. Nothing is saved or restored.
        if (streamId != -1)
        {
            AudioManager audio = (AudioManager)ServiceLocator.getService(this, Context.AUDIO_SERVICE,
                    TAG, "saveRestoreStream");
            if (audio != null)
            {
                // Only the first save is kept, so repeated seekbar moves still restore the volume
                // from before the first move.
                if (save)
                {
                    // keep the first saved value
                    if (savedStreamVolume == -1)
                        savedStreamVolume = audio.getStreamVolume(streamId);
                }
                else if (savedStreamVolume != -1)
                {
                    // Restoring clears the saved value back to -1, so a second restore, from
                    // onPause after a switch of action, does nothing.
                    FileUtil.prepareStreamChange(this, streamId);
                    audio.setStreamVolume(streamId, savedStreamVolume, 0);
                    savedStreamVolume = -1;
                }
            }
        }
    }

    /**
     * Checks one frequency argument of code 915. A "%" value must be a simple variable name, any
     * other value must have parsed to an integer, and the integer must be a valid frequency for
     * the CPU in code. When a check fails, the message helper's return value is passed back.
     */
    private boolean validateNumberArg(int code, String argValue, Integer argNumber)
    {
        boolean ok = true;

        // Variable values skip the range check because their value is only known at run time.
        if (argValue.startsWith("%"))
        {
            if (!VariableStore.isSimpleVarName(argValue))
                ok = FileUtil.showError(this, 1247, new Object[]{argValue});
        }
        else if (argNumber == null)
            ok = FileUtil.showToastText(this, argValue + ": " + ResourceUtil.getString(this, 1066, new Object[0]), new Object[0]);
        else if (!ActionValidator.isValidFrequency(code, argNumber.intValue()))
            ok = FileUtil.showError(this, 705,
                    new Object[]{ResourceUtil.getString(this, 281, new Object[0]), argValue});

        return ok;
    }

    /**
     * Reads names from the sticky broadcast of the query-names action. Registering a null receiver
     * returns that broadcast, or null when none is sticky. Only the extras' keys are used.
     */
    private List getQueryNames(boolean withSlash)
    {
        List<String> names = new ArrayList<String>();
        // No receiver is kept, so nothing needs unregistering.
        Intent intent =
            registerReceiver(null,
                    new IntentFilter("net.ixletro.android.zoom.ACTION_QUERY_NAMES"));
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                for (String key : bundle.keySet())
                {
                    // withSlash picks keys containing "/" and spaces out the first slash, so "a/b"
                    // becomes "a / b". withSlash false picks only keys with no slash.
                    if (withSlash && key.contains("/"))
                    {
                        names.add(key.replaceFirst("/", " / "));
                        continue;
                    }
                    if (!withSlash && !key.contains("/"))
                        names.add(key);
                }
            }
        }

        // Sorted on every path, including an empty list when no broadcast was found.
        Collections.sort(names);

        return names;
    }

    /**
     * Starts a child activity for a result. launchingActivity is raised first so that onPause,
     * which runs as the child appears, does not finish an immediate-run edit.
     */
    private void startActivityChecked(Intent intent, int requestCode)
    {
        // Set before starting because onPause can run before startActivityForResult returns.
        launchingActivity = true;
        try
        {
            startActivityForResult(intent, requestCode);
        }
        catch (SecurityException e)
        {
            // On failure no child will appear, so the flag is cleared again. A later pause can
            // then finish an immediate-run edit normally.
            launchingActivity = false;
            FileUtil.showError(this, 204, new Object[0]);
        }
        catch (Exception e)
        {
            launchingActivity = false;
            FileUtil.showToastText(this, e.toString(), new Object[0]);
        }
    }

    /**
     * Lists the fields of what the script text resolves to, with short type names as subtitles.
     * The choice goes to JavaFieldChoiceListener, which writes into field v.
     */
    private void showFieldPicker(String scriptText, EditText v)
    {
        List<String> names = new LinkedList<String>();
        List<Class> classes = new LinkedList<Class>();
        ReflectTarget rt = FunctionUtil.resolve(this, scriptText, RefMode.Both, null, null, null, jsOptions, "lookupFields");

        // Fields are listed only when resolution found a name. An unresolved target leaves the
        // list empty, which gives the toast.
        if (rt.name != null)
            FunctionUtil.listFields(rt, names, classes);

        if (names.isEmpty())
            FileUtil.showToast(this, 1802, new Object[0]);
        else
        {
            String[] typeNames = new String[names.size()];
            for (int i=0; i < typeNames.length; i++)
                typeNames[i] = FunctionUtil.shortClassName(classes.get(i).getName());
            ListPickerDialog.newInstanceWithTitleRes(this, new JavaFieldChoiceListener(this, v), 660)
                .setItemNames(names).setSubtitles(typeNames).show(this);
        }
    }

    /**
     * Finds the type of one element. For the scene being edited it scans sceneElements. For other
     * scenes it asks the data store. Either way the result is null when the element is not found.
     */
    private ElementType findElementType(String profileName, String elementName)
    {
        // The do-while reads one entry per pass and returns null as soon as the iterator is
        // exhausted, so an empty list also gives null.
        if (sceneName != null && sceneName.equals(profileName))
        {
            Iterator iterator = sceneElements.iterator();
            String[] parts;
            do
            {
                if (!iterator.hasNext())
                    return null;
                parts = ((String) iterator.next()).split("::dvd::");
            } while (!parts[0].equals(elementName));
            return ElementType.valueOf(parts[1]);
        }
        // Both the scene and the element must exist before the type is fetched. Otherwise null is
        // returned.
        ProfileDataSource data = getData();
        return data.hasScene(profileName) && data.hasElement(profileName, elementName, false) ?
            data.getElementType(profileName, elementName) : null;
    }

    /**
     * Shows element names when titleId is 1944 and scene names otherwise. Selection goes to
     * SceneNameChoiceListener with the same argNo and title.
     */
    private void showSceneChoice(int argNo, int titleId)
    {
        ListPickerDialog picker = ListPickerDialog.newInstanceWithTitleRes(this, new SceneNameChoiceListener(this, argNo, titleId), titleId);
        // The element list uses the scene named in argument 0 (see getSceneArgName) and the
        // current action code as filter.
        if (titleId == 1944)
            picker.setItemNames(getElementNamesForAction(getSceneArgName()));
        else
        {
            List names = getSceneNames();
            // Suggested values for this argument are put at the front in display form, so they
            // appear above the stored scene names.
            for (String suggested : ActionSpecs.getSuggestedValues(action.getCode(), argNo))
            {
                if (suggested != null && !names.contains(suggested))
                    names.add(0, ColorUtil.displayName(this, suggested));
            }
            picker.setItemNames(names);
        }
        picker.show(this);
    }

    /**
     * Applies a choice from the action chooser. code -1 only shows the content again. With
     * editingArgNo set, the chosen name fills that argument. Otherwise the action is replaced by a
     * fresh TaskAction of the chosen code, and the UI, list builder and extras are rebuilt for it.
     */
    static void applyActionChoice(ActionEdit edit, int code)
    {
        boolean showContent = true;

        // -1 leaves the action unchanged and only ends in showing the content again.
        if (code != -1)
        {
            // Filling an argument stores the action's display name as text. validateUiValues later
            // maps it back with codeFromName.
            if (edit.editingArgNo != -1)
                edit.argEdits[edit.editingArgNo].setText(ActionSpecs.getName(code));
            else
            {
                // Any volume previewed for the old action is restored before it is replaced.
                // Otherwise the saved level would be lost with the old code's stream.
                if (edit.action != null)
                    edit.saveRestoreStreamVolume(false, edit.action.getCode());
                edit.action = new TaskAction(code);
                // Codes 38 and 40 are validated and finished straight away, with no argument rows
                // shown.
                if (code != 38 && code != 40)
                {
                    edit.invalidateOptionsMenu();
                    edit.initVariableFlags();
                    // Codes 35 and 37 get a new condition list with one empty condition. Every
                    // other code may get a usage hint picked by its code.
                    if (code != 35 && code != 37)
                    {
                        // For code 130, argument 1 starts in variable mode holding "%priority",
                        // and its row flag is set to match.
                        if (code == 130)
                        {
                            edit.argIsVariable[1] = true;
                            edit.action.getIntArg(1).setVariable("%priority");
                        }
                        else if (code == 256)
                            UsageCounter.showHintOnce(edit, 1, 1915, 1);
                        else if (code == 915)
                            UsageCounter.showHintOnce(edit, 1, 924, 1);
                        else if (code == 450)
                            UsageCounter.showHint(edit, 1274);
                        else if (code == 95 || code == 97)
                            UsageCounter.showHint(edit, 1891);
                        else if (code == 433)
                            UsageCounter.showHint(edit, 782);
                        else if (code == 150)
                            UsageCounter.showHintOnce(edit, 1, 1417, 1);
                        else if (code == 3877)
                            UsageCounter.showHintOnce(edit, 1, 827, 1);
                        else if (code == 3155)
                            UsageCounter.showHint(edit, 1013);
                        else if (code == 1221)
                            UsageCounter.showHintOnce(edit, 1, 1149, 1);
                        else if (code == 42)
                            UsageCounter.showHintOnce(edit, 1, 1743, 1);
                        else if (code == 444)
                            UsageCounter.showHintOnce(edit, 1, 1586, 1);
                        else if (ActionSpecs.hasUsageHint(code))
                            UsageCounter.showHint(edit, 54);
                    }
                    else
                        edit.action.setConditions(new ConditionList(new Condition()));

                    // The order matters: setUIFromAction draws rows for the new action before
                    // refreshListBuilder and initExtras, which read the same action.
                    edit.setUIFromAction(-1);
                    edit.refreshListBuilder();
                    edit.initExtras();

                    // an app argument first: go straight to the app picker
                    if (edit.action.getArgCount() > 0 && edit.action.getArgType(0) == 2)
                    {
                        // An action whose first argument has app type 2 opens the app picker right
                        // away, as request 6, targeting row 0. Code 20 sets the picker's app-info
                        // flag.
                        edit.editingArgNo = 0;
                        boolean appInfo = edit.action.getCode() == 20;
                        edit.startActivityChecked(AppSelect.createIntent(true, edit.action.getCode() == 20, false, false, appInfo, true, null, null), 6);
                    }
                }
                else
                {
                    // Not showing the content avoids redrawing an activity that is finishing.
                    edit.validateAndFinish();
                    showContent = false;
                }
            }
        }

        // Undoes the INVISIBLE set by showActionDialog.
        if (showContent)
            edit.contentScroller.setVisibility(View.VISIBLE);
    }

    /**
     * Adds an empty item, reloads the list, and scrolls the content to the bottom, where the new
     * item is.
     */
    static void addListItem(ActionEdit edit)
    {
        edit.action.getListHelper().addNewItem();
        edit.reloadListBuilder();
        edit.contentScroller.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Recomputes references and, when the stale state of argument argNo flipped, redraws that row.
     * Returns true only when it redrew, so callers can skip a second redraw.
     */
    final boolean refreshArgDisabled(int argNo)
    {
        boolean changed = false;

        if (action != null)
        {
            // The stale flag is read before and after refreshAction, because updateReferences may
            // change it for this argument.
            boolean was = action.getArg(argNo).isStale();

            refreshAction();

            // Compares the flags instead of reading the new one alone, so a row that was already
            // stale is not redrawn again.
            if (was != action.getArg(argNo).isStale())
            {
                setUIFromAction(argNo);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Handles the picker button of a row. Code 156 and code 915 with argNo above 1 are handled by
     * code first, and the code 915 case returns early. After that the argument's type string picks
     * the picker. Most branches record argNo in editingArgNo before a dialog or child activity
     * writes back.
     */
    private void onPickerClicked(int argNo)
    {
        int actionCode = action.getCode();

        argEdits[argNo].requestFocus();

        // Code 156 uses a popup anchored on the picker button. EditTextUpdater writes the chosen
        // value into the row's text field.
        if (actionCode == 156)
        {
            editingArgNo = argNo;

            ImageView anchor = argPickerButtons[argNo];
            EditText et = argEdits[argNo];

            AnchoredPopup popup = new AnchoredPopup(this, anchor);

            int[] values = PopupValues.getValues();
            for (int i=0; i < values.length; i++)
                popup.addItem(i, values[i]);

            popup.setListener(new EditTextUpdater(this, et)).show();
        }
        else if (actionCode == 915)
        {
            // Arguments above 1 of code 915 list the frequencies of the CPU picked in argument 0
            // and then return, so the type dispatch below does not run for them.
            if (argNo > 1)
            {
                editingArgNo = argNo;
                ListPickerDialog.newInstanceWithTitleRes(this, new ActionAvailableChoiceListener(this), 843)
                    .setItemNames(ActionValidator.getFrequencies(getArg(0))).show(this);
                return;
            }
        }
        else if ((actionCode == 135) && (argNo == 2))
            showMultiChoice(argNo, 469, labels, -1);

        // All further branches key on the argument's type string from ActionSpecs.
        String typeName = ActionSpecs.getArgType(actionCode, argNo);

        if (typeName.equals("iuri"))
        {
            editingArgNo = argNo;
            // The image choice comes back as request 55, where its data URI string fills the row.
            startActivityChecked(new Intent("net.ixletro.android.zoom.ACTION_IMAGE_SELECT"), 55);
        }
        else if (typeName.equals("zelem"))
            showMultiChoice(argNo, 778, getQueryNames(true), 946);
        else if (typeName.equals("js"))
            ListPickerDialog.newInstanceWithTitleRes(this, new JsActionChoiceListener(this, argNo), 1566)
                .setItemNames(JsInterpreter._getImplementedActionDefinitions()).show(this);
        else if (typeName.equals("jsl"))
            ListPickerDialog.newInstanceWithTitleRes(this, new JsLibraryChoiceListener(this, argNo), 1378)
                .setItemNames(JsInterpreter.getLibraryLabels()).show(this);
        else if (typeName.equals("jfu"))
            showFunctionPicker(FileUtil.getText(argEdits[1]), argEdits[argNo]);
        else if (typeName.equals("jc"))
            showVariablePicker(argEdits[argNo], false);
        else if (typeName.equals("jp"))
            showFieldPicker(FileUtil.getText(argEdits[argNo]), argEdits[argNo]);
        else if (typeName.equals("sname"))
        {
            // An empty scene list gives a warning instead of an empty picker.
            if (getSceneNames().isEmpty())
                FileUtil.showWarning(this, 582, new Object[0]);
            else
                showSceneChoice(argNo, 1810);
        }
        else if (typeName.equals("sename"))
        {
            // Resolves the owner scene first, so a variable reference inside a scene edit lists
            // that scene's elements.
            String profileName = getSceneArgName();
            List names = getElementNamesForAction(profileName);
            // The two warnings tell a null list apart from an empty one, each naming the scene.
            if (names == null)
                FileUtil.showWarning(this, 1347, new Object[]{profileName});
            else if (names.isEmpty())
                FileUtil.showWarning(this, 1133, new Object[]{profileName});
            else
                showSceneChoice(argNo, 1944);
        }
        else if (typeName.equals("psize"))
        {
            // Without a usable camera openSelectedCamera returns null, and no picker is shown.
            Camera selectedCamera = openSelectedCamera();
            if (selectedCamera != null)
                showSingleChoice(argNo, 1261, CameraProxy.getPictureSizes(selectedCamera, false), 1415);
        }
        else if (typeName.equals("zwidg"))
            showMultiChoice(argNo, 1921, getQueryNames(false), 1646);
        else if (typeName.equals("cpug"))
        {
            int cpuIndex = getArg(0);
            String profName = "ActionEdit/" + cpuIndex;
            showSingleChoice(argNo, 1168, ActionValidator.getGovernors(cpuIndex), -1);
        }
        else if (typeName.equals("f"))
        {
            launchingActivity = true;
            // Code 422 limits the file picker to ".zip". Other file arguments get no extension
            // filter.
            String ext = (actionCode == 422) ? ".zip" : null;
            pickFile(argNo, SelectType.File, ext);
        }
        else if (typeName.equals("col"))
        {
            editingArgNo = argNo;
            String colourCode = FileUtil.getText(argEdits[editingArgNo]);
            // An empty field opens the colour picker at "#FF000000". Otherwise the current text is
            // parsed.
            int colour = ColorUtil2.parseColor(colourCode.length() == 0 ? "#FF000000" : colourCode);
            ColorPicker.create(this, new ColourPickListener(this), colour).show(this);
        }
        else if (typeName.equals("b"))
        {
            editingArgNo = argNo;
            // A gallery image pick comes back as request 53. There the path is read from the
            // "_data" column of the returned URI.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityChecked(intent, 53);
        }
        else if (typeName.equals("ctit"))
            showMultiChoice(argNo, 1101, CalendarUtils.getTitles(getContentResolver(), getCalendarSpecText()), 1070);
        else if (typeName.equals("cloc"))
            showMultiChoice(argNo, 73, CalendarUtils.getLocations(getContentResolver(), getCalendarSpecText()), 342);
        else if (typeName.equals("tz"))
        {
            List<String> tzNames = new ArrayList<String>();
            // IDs with the "Etc/" prefix lose it, so "Etc/UTC" is listed as "UTC". IDs left empty
            // are skipped.
            for (String tzn: TimeZone.getAvailableIDs())
            {
                if (tzn.startsWith("Etc/"))
                    tzn = tzn.substring(4);

                if (tzn.length() > 0)
                    tzNames.add(tzn);
            }
            showMultiChoice(argNo, 1947, tzNames, -1);
        }
        else if (typeName.equals("ccal"))
            showMultiChoice(argNo, 1860, CalendarUtils.getCalendars(getContentResolver(), -1, true, true).keySet(), 1405);
        else if (typeName.equals("r"))
        {
            // Scripts are listed from a fixed directory under external storage. A missing
            // directory and an empty one show different errors.
            File scriptsDir = new File(Environment.getExternalStorageDirectory(), "sl4a/scripts");

            if (scriptsDir.exists() && scriptsDir.isDirectory())
            {
                File [] scriptFiles = scriptsDir.listFiles();
                // listFiles can return null, for example on an I/O error, so null is treated the
                // same as no files.
                if (scriptFiles != null && scriptFiles.length != 0)
                {
                    String [] names = new String[scriptFiles.length];
                    for (int i=0; i < scriptFiles.length; i++)
                        names[i] = scriptFiles[i].getName();
                    showChoiceList(argNo, 1746, names, -1, true);
                }
                else
                    FileUtil.showError(this, 1397, new Object[0]);
            }
            else
                FileUtil.showError(this, 1544, new Object[0]);
        }
        else if (typeName.equals("mime"))
            showSingleChoice(argNo, 283, ResourceUtil.getStringArray(this, 16), -1);
        else if (typeName.equals("act"))
        {
            editingArgNo = argNo;
            showActionDialog();
        }
        else if (typeName.equals("d"))
        {
            launchingActivity = true;
            pickFile(argNo, SelectType.Dir, null);
        }
        else if (typeName.equals("i"))
        {
            SharedPreferences prefs = this.prefs;
            // Named icons and builtin icon names are merged into one sorted list before the picker
            // is shown.
            List names = ImageSelect.getIconNames(false, false);
            String[] builtinNames = BuiltinIcons.getNames();
            for (int i=0; i < builtinNames.length; i++)
                names.add(builtinNames[i]);
            Collections.sort(names);
            showMultiChoice(argNo, 88, names, -1);
        }
        else if (typeName.equals("rtn"))
        {
            editingArgNo = argNo;
            // The ringtone type depends on argument 0. The picker shows a silent entry and no
            // default entry, and its result is request 52.
            int ringtoneType = ActionSpecs.getRingtoneType(getArg(0));
            Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
            intent.putExtra("android.intent.extra.ringtone.TYPE", ringtoneType);
            intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", true);
            intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", false);
            startActivityChecked(intent, 52);
        }
        else if (typeName.equals("a"))
            showSingleChoice(argNo, 1412, TaskerAppWidgetConfigure.getNames(this, false), 1974);
        else if (typeName.equals("at"))
            showSingleChoice(argNo, 1412, TaskerAppWidgetConfigure.getNames(this, true), 1974);
        else if (typeName.equals("l"))
        {
            // Both voice fields are reset so that voices of a previously chosen engine are not
            // offered for the new one.
            if (loadTtsEngines())
            {
                ttsVoiceIndex = -1;
                ttsVoices = null;
                showTtsEnginePicker();
            }
        }
        else if (typeName.equals("p") || typeName.equals("pv"))
        {
            // pick returns whether a contact picker was started. Only then is the row recorded and
            // launchingActivity raised for onPause.
            if (ContactQuery.pick(this, argEdits[argNo], false))
            {
                editingArgNo = argNo;
                launchingActivity = true;
            }
        }
        else if (typeName.equals("prof"))
            pickProfile(argNo, false);
        else if (typeName.equals("m"))
        {
            editingArgNo = argNo;
            pickMenuItems(action.getCode() == 552 ?
                    new ListElementsSelectListener(this, argNo) :
                    new ListElementsSelectListener(this, argNo),
                getData());
        }
        else if (argNo == 1)
        {
            // Argument 1 of the test actions 342 to 347 gets a picker chosen by action code, and
            // for 344 and 347 also by the test type in argument 0.
            int testType = getArg(0);

            if (actionCode == 346)
            {
                if (ContactQuery.pick(this, argEdits[argNo], false))
                {
                    editingArgNo = argNo;
                    launchingActivity = true;
                }
            }
            else if (actionCode == 343)
            {
                launchingActivity = true;
                pickFile(argNo, SelectType.File, null);
            }
            else if (actionCode == 344)
            {
                // Only the package-related test types open the app picker. Other types of code 344
                // have no picker.
                switch (TestTypeParserC.fromIndex(testType))
                {
                    case PackageVersion:
                    case PackageVersionLabel:
                    case PackageName:
                        editingArgNo = argNo;
                        startActivityChecked(AppSelect.createIntent(true, false, false, false, true, true, null, null), 6);
                        break;
                    default:
                        break;
                }
            }
            else if (actionCode == 347)
            {
                // Code 347 chooses among action, state or event name lists by test property. Each
                // list is titled with a formatted resource string.
                switch (TaskerTests.toProperty(testType))
                {
                    case ActionAvailable:
                        editingArgNo = argNo;
                        ListPickerDialog.newInstance(
                                new ActionAvailableChoiceListener(this),
                                ResourceUtil.getString(this, 1355, new Object[]{""}))
                            .setNames(ActionSpecs.getAllNames()).show(this);
                        break;
                    case StateAvailable:
                        editingArgNo = argNo;
                        ListPickerDialog.newInstance(
                                new ArrayChoiceListener(this, argNo),
                                ResourceUtil.getString(this, 567, new Object[]{""}))
                            .setItemNames(StateRegistry.getSortedStateNames()).show(this);
                        break;
                    case EventAvailable:
                        editingArgNo = argNo;
                        ListPickerDialog.newInstance(
                                new ArrayChoiceListener(this, argNo),
                                ResourceUtil.getString(this, 109, new Object[]{""}))
                            .setItemNames(EventSpecs.getVisibleNames()).show(this);
                        break;
                    default:
                        break;
                }
            }
            else if (actionCode == 342)
            {
                launchingActivity = true;
                pickFile(argNo, SelectType.File, null);
            }
            else if (actionCode == 345)
                showVariablesPicker(1886);
        }
    }

    /**
     * Draws the editor from the action. specifiedArgNo -1 redraws the header, every argument row,
     * the rows past the action's argument count and the conditions area. Any other value redraws
     * just that row. Each row pass computes a set of visibility values, then applies them to the
     * row's widgets together at the end.
     */
    final void setUIFromAction(int specifiedArgNo)
    {
        int actionCode = action.getCode();

        if (specifiedArgNo == -1)
        {
            // The continue-on-error row appears only while editing for a task and only for codes
            // that support it. In beginner mode it is further limited to actions already set to
            // continue.
            if (runMode == RunMode.None && ActionSpecs.canContinueOnError(actionCode) &&
                (!isBeginnerMode() || !action.getStopOnError()))
            {
                continueOnErrorLayout.setVisibility(View.VISIBLE);
                continueOnErrorCheckBox.setChecked(!action.getStopOnError());
            }
            else
                continueOnErrorLayout.setVisibility(View.GONE);

            // Code 300 always shows its label field, with no hint and with the enabling checkbox
            // hidden.
            boolean alwaysShowLabel = (actionCode == 300);
            labelEditText.setHint(alwaysShowLabel ? "" : ResourceUtil.getString(this, 726, new Object[0]));
            // Outside beginner mode the label row is always shown when editing. In beginner mode
            // it shows only when the action already has a label or is code 300.
            if (runMode == RunMode.None && (!isBeginnerMode() || action.hasLabel() || alwaysShowLabel))
            {
                boolean labelInUse = alwaysShowLabel || action.hasLabel();
                labelCheckBox.setVisibility(alwaysShowLabel ? View.GONE : View.VISIBLE);
                if (action.hasLabel())
                    labelEditText.setText(action.getLabel());
                labelEditText.setVisibility(labelInUse ? View.VISIBLE : View.GONE);
                labelCheckBox.setChecked(labelInUse);
                labelLayout.setVisibility(View.VISIBLE);
            }
            else
                labelLayout.setVisibility(View.GONE);

            // Codes 35 and 37 show the extra button and have their own descriptions. Code 35 also
            // uses a fixed title instead of the action name.
            String title;
            if (actionCode == 35)
            {
                title = ResourceUtil.getString(this, 131, new Object[0]);
                setExtraButton(true, 1753, 1346);
                setDescription(209);
            }
            else if (actionCode == 37)
            {
                title = action.getName();
                setExtraButton(true, 1753, 1346);
                setDescription(1450);
            }
            else
            {
                title = action.getName();
                setExtraButton(false, 1753, 1346);
                setDescription(1581);
            }

            // With actionIndex 2 the subtitle reads "3. " plus the title. A negative index shows
            // the title alone.
            String actionName = actionIndex >= 0 ?
                String.valueOf(actionIndex + 1) + ". " + title :
                title;
            getActionBar().setSubtitle(actionName);

            updateHeader(action);
        }

        // function parameter types, looked up once
        String[] paramTypes = null;

        // Full redraw covers rows 0 up to the argument count. A single redraw covers only the
        // named row.
        int toArgNo;
        int argNo;

        if (specifiedArgNo == -1)
        {
            toArgNo = action.getArgCount();
            argNo = 0;
        }
        else
        {
            toArgNo = specifiedArgNo + 1;
            argNo = specifiedArgNo;
        }

        // argNo is declared outside the loop so the full-redraw branch after it can keep counting
        // from where the loop stopped.
        for (; argNo < toArgNo; argNo++)
        {
            // Defaults for a row: shown with its label, and every other widget hidden. Each
            // argument type below turns on only the widgets it uses.
            int valueVis = View.GONE;
            int toggleVis = View.GONE;
            int rowVis = View.VISIBLE;
            int buttonVis = View.GONE;
            boolean showHint = false;
            boolean spinnerEnabled = true;
            int helpVis = View.GONE;
            int editVis = View.GONE;
            int seekVis = View.GONE;
            int checkVis = View.GONE;
            int labelVis = View.VISIBLE;
            int configVis = View.GONE;
            int spinnerVis = View.GONE;
            int pickerVis = View.GONE;
            int imageVis = View.GONE;

            // A named row beyond the argument count only hides its label. The rest of the row is
            // still drawn with the defaults.
            if (argNo < action.getArgCount())
            {
                // The map position argument and argument 1 of code 185 with argument 0 at 0 get
                // special label strings. Other arguments use the action's own names.
                String argName = isMapPointArg(argNo) ? ResourceUtil.getString(this, 1871, new Object[0])
                        : isMapMarkerArg(argNo) ? ResourceUtil.getString(this, 938, new Object[0])
                        : (actionCode == 185 && argNo == 1 && getArg(0) == 0) ? ResourceUtil.getString(this, 456, new Object[0])
                        : action.getArgName(getResources(), argNo);
                argLabels[argNo].setText(argName);

                // Argument types: 0 integer, 1 string, 2 app, 3 boolean, 4 icon, 5 bundle. Type 6
                // has no widgets. Any other value is logged.
                switch (action.getArgType(argNo))
                {
                    // Integer arguments show as a spinner when the spec gives spinner values, as a
                    // seekbar when the spec says so, and as a number field otherwise.
                    case 0:
                    {
                        // An unset argument takes the spec default, so every widget below starts
                        // from a defined value.
                        IntArg intArg = action.getIntArg(argNo);
                        boolean hasValue = intArg.hasValue();
                        int value;
                        if (hasValue)
                            value = intArg.getValue();
                        else
                            value = ActionSpecs.getDefault(actionCode, argNo);

                        String[] spinnerValues = ActionSpecs.getSpinnerValues(getResources(), actionCode, argNo, action);
                        if (spinnerValues != null)
                        {
                            // For code 47, an unset argument 1 defaults to the window type of the
                            // scene named in argument 0, when that scene exists.
                            if (actionCode == 47 && argNo == 1 && !hasValue)
                            {
                                String sceneNameText = FileUtil.getText(argEdits[0]);
                                ProfileDataSource data = getData();
                                if (data.hasScene(sceneNameText))
                                    value = data.getSceneType(sceneNameText).ordinal();
                            }
                            else if (actionCode == 101 && argNo != 0)
                            {
                                // Camera spinner arguments replace the full value list with the
                                // labels the open camera supports. Rows whose parameter the camera
                                // does not support are hidden.
                                if (!hasValue)
                                    value = 0;
                                String selected = spinnerValues[value];
                                if (argNo == 8)
                                {
                                    // Supported values are sorted before being labelled, so the
                                    // spinner order does not depend on how the camera reports
                                    // them.
                                    List supported = CameraProxy.getSupported(CameraParam.Flash, openSelectedCamera(), false);
                                    if (FileUtil.isEmpty((Collection)supported))
                                        rowVis = View.GONE;
                                    else
                                    {
                                        Collections.sort(supported);
                                        spinnerValues = FileUtil.toStringArray(CameraProxy.getLabels(res, supported, ActionSpecs.flashLabels, ActionSpecs.flashValues));
                                        rowVis = View.VISIBLE;
                                    }
                                }
                                else if (argNo == 9)
                                {
                                    List supported = CameraProxy.getSupported(CameraParam.Focus, openSelectedCamera(), false);
                                    if (FileUtil.isEmpty((Collection)supported))
                                        rowVis = View.GONE;
                                    else
                                    {
                                        Collections.sort(supported);
                                        spinnerValues = FileUtil.toStringArray(CameraProxy.getLabels(res, supported, ActionSpecs.focusLabels, ActionSpecs.focusValues));
                                        rowVis = View.VISIBLE;
                                    }
                                }
                                else if (argNo == 7)
                                {
                                    List supported = CameraProxy.getSupported(CameraParam.White, openSelectedCamera(), false);
                                    if (FileUtil.isEmpty((Collection)supported))
                                        rowVis = View.GONE;
                                    else
                                    {
                                        Collections.sort(supported);
                                        spinnerValues = FileUtil.toStringArray(CameraProxy.getLabels(res, supported, ActionSpecs.whiteLabels, ActionSpecs.whiteValues));
                                        rowVis = View.VISIBLE;
                                    }
                                }
                                else if (argNo == 6)
                                {
                                    List supported = CameraProxy.getSupported(CameraParam.Scene, openSelectedCamera(), false);
                                    if (FileUtil.isEmpty((Collection)supported))
                                        rowVis = View.GONE;
                                    else
                                    {
                                        Collections.sort(supported);
                                        spinnerValues = FileUtil.toStringArray(CameraProxy.getLabels(res, supported, ActionSpecs.sceneLabels, ActionSpecs.sceneValues));
                                        rowVis = View.VISIBLE;
                                    }
                                }
                                else
                                    rowVis = View.VISIBLE;
                                value = FileUtil.indexOf(selected, spinnerValues);
                            }

                            // For code 820 spinner 0 is filled from resource 33 with the index
                            // equal to the value's low two bits. For example 3 selects 3, 2
                            // selects 2, and 5 selects 1.
                            if (actionCode == 820)
                                setSpinnerFromRes(0, 33, (value & 1) > 0 ? ((value & 2) > 0 ? 3 : 1) : ((value & 2) > 0 ? 2 : 0));
                            else
                                setSpinnerItems(argNo, spinnerValues, value);

                            // The camera selector stays enabled only when both a front and a rear
                            // camera exist. With one camera it is forced to that one (0 rear, 1
                            // front) and disabled.
                            if (actionCode == 101 && argNo == 0)
                            {
                                int frontIndex = CameraProxy.getCameraIndex(1);
                                int rearIndex = CameraProxy.getCameraIndex(0);
                                boolean hasFront = (frontIndex != -1);
                                boolean hasRear = (rearIndex != -1);
                                TaskerLog.debug(TAG, "camera: front index : " + frontIndex + " rear: " + rearIndex);
                                if (hasFront && hasRear)
                                    spinnerEnabled = true;
                                else
                                {
                                    if (hasRear)
                                        argSpinners[argNo].setSelection(0, false);
                                    else if (hasFront)
                                        argSpinners[argNo].setSelection(1, false);
                                    spinnerEnabled = false;
                                }
                            }
                            spinnerVis = View.VISIBLE;
                        }
                        else if (ActionSpecs.isSeekbar(actionCode, argNo))
                        {
                            // The variable toggle shows only while editing for a task. In beginner
                            // mode it needs the argument to already be a variable.
                            if (runMode == RunMode.None && (!isBeginnerMode() || intArg.isVariable()))
                                toggleVis = View.VISIBLE;
                            else
                                toggleVis = View.GONE;

                            // In variable mode the row shows a text field with the variable. The
                            // seekbar and its value text stay hidden.
                            if (argIsVariable[argNo])
                            {
                                showIntVariable(intArg, argNo);
                                editVis = View.VISIBLE;
                            }
                            else
                            {
                                // The spec maximum can be replaced by a live one for a few codes.
                                // It can also fill an unset value from the device's current
                                // setting.
                                int maxValue = ActionSpecs.getMax(actionCode, argNo);
                                // For code 67, argument 2 is bounded by the element count of the
                                // scene named in argument 0, and the value is clamped to it.
                                if (actionCode == 67 && argNo == 2)
                                {
                                    maxValue = getListValues(FileUtil.getText(argEdits[0]), -1).size();
                                    if (value > maxValue)
                                        value = maxValue;
                                }
                                else if (ActionSpecs.getStream(actionCode) != -1 && argNo == 0)
                                {
                                    // Volume rows use the stream's real maximum, and an unset
                                    // value starts at the current volume. Without an AudioManager
                                    // an error is shown and the maximum becomes 0.
                                    AudioManager manager = (AudioManager)ServiceLocator.getService(this,
                                        Context.AUDIO_SERVICE, TAG, "suia");
                                    if (manager == null)
                                    {
                                        FileUtil.showError(this, 719, new Object[0]);
                                        maxValue = 0;
                                    }
                                    else
                                    {
                                        int streamId = ActionSpecs.getStream(actionCode);
                                        maxValue = manager.getStreamMaxVolume(streamId);
                                        if (!hasValue)
                                            value = manager.getStreamVolume(streamId);
                                    }
                                }
                                else if (actionCode == 999)
                                {
                                    // A light's maximum brightness is capped at 255. An unknown
                                    // maximum (-1) also uses 255.
                                    maxValue = LightControl.getMaxBrightness(FileUtil.getText(argEdits[0]));
                                    if (maxValue == -1 || maxValue > 255)
                                        maxValue = 255;
                                }
                                else if (actionCode == 130 && !hasValue)
                                    value = 5;
                                else if (actionCode == 810 && !hasValue)
                                {
                                    // Code 810 starts an unset value at the current screen
                                    // brightness setting. If the setting is missing the spec
                                    // default stays.
                                    ContentResolver resolver = getContentResolver();
                                    if (resolver != null)
                                    {
                                        try
                                        {
                                            value = android.provider.Settings.System.getInt(resolver,
                                                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
                                        }
                                        catch (android.provider.Settings.SettingNotFoundException e) {}
                                    }
                                }

                                // The seekbar runs from 0 to max-min and holds value-min. With min
                                // 1, max 10 and value 4, the bar has max 9 and progress 3.
                                // Integer.MIN_VALUE means the spec has no minimum, so the value is
                                // used directly.
                                int minValue = ActionSpecs.getMin(actionCode, argNo);
                                argSeekers[argNo].setMax((minValue == Integer.MIN_VALUE) ? maxValue : (maxValue - minValue));
                                argSeekers[argNo].setProgress((minValue == Integer.MIN_VALUE) ? value : (value - minValue));

                                String valueText = Integer.toString(value);
                                // Plugin actions show text labels for 0 and for the no-timeout
                                // value instead of the number.
                                if (ActionSpecs.isPlugin(action.getCode()))
                                {
                                    if (value == 0)
                                        valueText = ResourceUtil.getString(this, 362, new Object[0]);
                                    else if (value == PluginIds.getNoTimeoutValue())
                                        valueText = ResourceUtil.getString(this, 779, new Object[0]);
                                }

                                // Code 47 and codes with a linked argument get their text from
                                // onProgressChanged. That keeps the special labels it computes the
                                // same when drawing and when dragging.
                                if (actionCode != 47 && !ActionSpecs.hasLinkedArg(actionCode))
                                {
                                    String suffix = ActionSpecs.getSuffix(actionCode, argNo);
                                    if (suffix != null)
                                        valueText = valueText + suffix;
                                    argValueTexts[argNo].setText(valueText);
                                }
                                else
                                    onProgressChanged(argSeekers[argNo], (minValue == Integer.MIN_VALUE) ? value : (value - minValue), true);

                                valueVis = View.VISIBLE;
                                seekVis = View.VISIBLE;
                            }
                        }
                        else
                        {
                            // Plain number field: one line, at most 40 characters, signed decimals
                            // allowed. Codes 794 and 795 accept only unsigned whole numbers.
                            argEdits[argNo].setLines(1);
                            argEdits[argNo].setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
                            if (actionCode != 794 && actionCode != 795)
                                argEdits[argNo].setInputType(InputType.TYPE_CLASS_NUMBER |
                                        InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            else
                                argEdits[argNo].setInputType(InputType.TYPE_CLASS_NUMBER);

                            // Only code 915 gives number fields a picker button, which lists
                            // frequencies.
                            pickerVis = (actionCode == 915) ? View.VISIBLE : View.GONE;

                            IntArg textArg = action.getIntArg(argNo);
                            // Code 188 shows the optional hint, and a stored 0 shows as an empty
                            // field.
                            showHint = (actionCode == 188);
                            if (textArg.isVariable())
                                argEdits[argNo].setText(textArg.getVariable());
                            else if (textArg.hasValue())
                            {
                                // When the argument has no value and no variable, the field gets a
                                // default by code: "0", the CPU's minimum or maximum frequency,
                                // "80", or empty.
                                if (actionCode == 188 && textArg.getValue() == 0)
                                    argEdits[argNo].setText("");
                                else
                                    argEdits[argNo].setText(Integer.toString(textArg.getValue()));
                            }
                            else if (actionCode == 60 && argNo == 6)
                                argEdits[argNo].setText("0");
                            else if (actionCode == 915)
                            {
                                if (argNo == 2)
                                    argEdits[argNo].setText(String.valueOf(ActionValidator.getMinFrequency(getArg(0))));
                                else
                                    argEdits[argNo].setText(String.valueOf(ActionValidator.getMaxFrequency(getArg(0))));
                            }
                            else if (actionCode != 118 && actionCode != 116)
                                argEdits[argNo].setText("");
                            else
                                argEdits[argNo].setText("80");

                            editVis = View.VISIBLE;
                        }
                        break;
                    }
                    case 1:
                    {
                        // String arguments are either a scene picker or, for the rest, a text
                        // field whose input type, default text and buttons depend on the type
                        // string and the code.
                        String varType = ActionSpecs.getArgType(actionCode, argNo);
                        StringArg stringArg = action.getStringArg(argNo);
                        // A scene argument resolves its name against stored scenes first and
                        // builtin scenes second. If neither matches, the spec's default scene is
                        // used, so scene is never null before fixupScene.
                        if (ActionSpecs.isSceneArg(actionCode, argNo))
                        {
                            ProfileDataSource data = getData();
                            Scene scene = null;
                            if (stringArg.hasValue())
                            {
                                String elementName = stringArg.getValue();
                                if (data.hasScene(elementName))
                                    scene = data.getScene(elementName);
                                else
                                    scene = ActionSpecs.getBuiltinScene(this, elementName);
                            }

                            if (scene == null)
                                scene = ActionSpecs.getDefaultScene(this, actionCode, argNo);

                            // fixupScene may change the scene for this action and argument before
                            // it is shown. The edit field gets the raw name and the value text the
                            // display name.
                            ActionSpecs.fixupScene(this, getData(), scene, action, argNo, null);
                            argValueTexts[argNo].setText(ColorUtil.displayName(this, scene.getName()));
                            argEdits[argNo].setText(scene.getName());
                            setSceneArg(data, argNo, scene);
                            valueVis = View.VISIBLE;
                            imageVis = View.VISIBLE;
                            break;
                        }

                        // Saved and read back through argText, because several branches below
                        // replace it with a default before it reaches the field.
                        String argText = stringArg.getValue();
                        // Optional arguments show the hint text. Mandatory ones are left blank.
                        showHint = !ActionSpecs.isMandatory(actionCode, argNo);

                        // camera name may be set in a variable, but check if missing
                        if (actionCode == 101 && argNo == 5)
                        {
                            // The camera picture-size argument defaults to the last listed size. A
                            // typed size that the camera lacks, and that holds no variable
                            // reference, only gives a warning.
                            String[] camArray = CameraProxy.getPictureSizes(openSelectedCamera(), false);
                            if (!FileUtil.isEmptyArray((Object[])camArray))
                            {
                                if (TextUtils.isEmpty(argText))
                                    argText = camArray[camArray.length - 1];
                                else if (CameraProxy.findSize(argText, camArray) == null &&
                                        !VariableStore.containsAnyVarRef(argText))
                                    FileUtil.showWarning(this, 1798, new Object[0]);
                            }
                        }

                        // The map zoom argument is stored as text but shown as a seekbar. Empty
                        // text means zoom 15, and text that is not an integer switches the row to
                        // variable mode.
                        if (isMapZoomArg(argNo))
                        {
                            Integer zoom;

                            if (TextUtils.isEmpty(argText))
                                zoom = 15;
                            else
                            {
                                zoom = FileUtil.parseInt(argText);
                                if (zoom == null)
                                    argIsVariable[argNo] = true;
                            }

                            if (argIsVariable[argNo])
                            {
                                // In variable mode a value that is not a reference is replaced by
                                // "%", so the field always starts with a reference marker.
                                if (!argText.startsWith("%"))
                                    argText = "%";
                                argEdits[argNo].setLines(1);
                                argEdits[argNo].setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                        InputType.TYPE_CLASS_TEXT);
                                FileUtil.setEditText(argEdits[argNo], argText);
                                valueVis = View.GONE;
                                editVis = View.VISIBLE;
                                seekVis = View.GONE;
                            }
                            else
                            {
                                if (zoom == null)
                                    zoom = 15;
                                // Zoom 1 to 20 maps to progress 0 to 19, so zoom 15 is drawn as
                                // progress 14.
                                argSeekers[argNo].setMax(19);
                                argSeekers[argNo].setProgress(zoom.intValue() - 1);
                                argValueTexts[argNo].setText(String.valueOf(zoom));
                                seekVis = View.VISIBLE;
                                valueVis = View.VISIBLE;
                                editVis = View.GONE;
                            }
                            // Zoom rows always offer the variable toggle, whatever the beginner
                            // setting.
                            toggleVis = View.VISIBLE;
                        }
                        else if (actionCode == 999)
                        {
                            // A light name not in the list selects the first light, so the spinner
                            // always has a selection.
                            int keyIndex = FileUtil.indexOf(argText, LightControl.getLightNames());
                            String [] keyNames = LightControl.getLightNames();
                            if (keyIndex == -1)
                                keyIndex = 0;
                            setSpinnerItems(argNo, keyNames, keyIndex);
                            spinnerVis = View.VISIBLE;
                        }
                        else
                        {
                            // The default input is plain text without suggestions. Type strings
                            // below switch to phone, word-capitalised, upper-case, sentence or
                            // password input.
                            int inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT;
                            Typeface typeFace = Typeface.DEFAULT;

                            if (varType.equals("c") || varType.equals("p"))
                                inputType = InputType.TYPE_CLASS_PHONE;
                            else if (varType.equals("w") ||
                                    varType.equals("a") ||
                                    varType.equals("at") ||
                                    varType.equals("m"))
                                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT;
                            else if (varType.equals("let"))
                                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT;
                            else if (varType.equals("var") || varType.equals("uvar"))
                            {
                                // Variable arguments that are mandatory and empty start with "%".
                                // Optional ones, and argument 1 of codes 415 and 416, are left
                                // empty.
                                if (argText.length() == 0 && !showHint &&
                                        ((actionCode != 415 && actionCode != 416) || argNo != 1))
                                    argText = "%";
                            }
                            else if (varType.equals("sename") && TextUtils.isEmpty(argText))
                            {
                                // preselect the only element of a type the action accepts
                                Set validTypes = SceneElementBase.typesMatching(actionCode);
                                // When exactly one element of the scene in argument 0 has a type
                                // that accepts this action, its name is filled in. With zero or
                                // several candidates the field stays empty.
                                Set validNames = new HashSet();
                                String profileName = FileUtil.getText(argEdits[0]);
                                List elementNames = getElementNamesForAction(profileName);
                                if (elementNames != null)
                                {
                                    for (String element : (List<String>) elementNames)
                                    {
                                        ElementType type = findElementType(profileName, element);
                                        if (type != null && validTypes.contains(type))
                                            validNames.add(element);
                                    }
                                    // A set is used, so one element name appearing more than once
                                    // still counts as one candidate.
                                    if (validNames.size() == 1)
                                        argText = (String) validNames.iterator().next();
                                }
                                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT;
                            }
                            else if (varType.equals("sname"))
                            {
                                // An empty scene name defaults to the scene being edited when it
                                // exists. Otherwise it defaults to the only stored scene, and with
                                // several scenes it stays empty.
                                if (TextUtils.isEmpty(argText))
                                {
                                    List scenes = getSceneNames();
                                    if (sceneName != null && scenes.contains(sceneName))
                                        argText = sceneName;
                                    else
                                        argText = (scenes.size() == 1) ? (String) scenes.get(0) : argText;
                                }
                                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT;
                            }
                            else if (actionCode == 457 && TextUtils.isEmpty(argText))
                            {
                                // Code 457 fills an empty field with the default ringtone title
                                // for the type in argument 0. When there is none it uses "Silent",
                                // the same word validation accepts as no ringtone.
                                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_TEXT;
                                argText = UriHelper.getDefaultTitle(this, ActionSpecs.getRingtoneType(getArg(0)));
                                if (argText == null)
                                    argText = "Silent";
                            }
                            else if (varType.equals("cpug"))
                            {
                                if (TextUtils.isEmpty(argText))
                                    argText = ActionValidator.getCpuGovernor(getArg(0));
                            }
                            else if (varType.equals("s"))
                                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT;
                            else if (varType.equals("pp"))
                                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;

                            // Type strings that get a picker button. Each one here needs a
                            // matching branch in onPickerClicked, or the button does nothing.
                            boolean showPicker =
                                varType.equals("col") ||
                                varType.equals("zelem") ||
                                varType.equals("zwidg") ||
                                varType.equals("act") ||
                                varType.equals("a") ||
                                varType.equals("at") ||
                                varType.equals("p") ||
                                varType.equals("pv") ||
                                varType.equals("f") ||
                                varType.equals("d") ||
                                varType.equals("m") ||
                                varType.equals("i") ||
                                varType.equals("b") ||
                                varType.equals("l") ||
                                varType.equals("r") ||
                                varType.equals("mime") ||
                                varType.equals("prof") ||
                                varType.equals("rtn") ||
                                varType.equals("cloc") ||
                                varType.equals("ctit") ||
                                varType.equals("ccal") ||
                                varType.equals("tz") ||
                                varType.equals("iuri") ||
                                varType.equals("cpug") ||
                                varType.equals("cpuf") ||
                                varType.equals("sname") ||
                                varType.equals("sename") ||
                                varType.equals("psize") ||
                                varType.equals("js") ||
                                varType.equals("jsl") ||
                                varType.equals("score") ||
                                varType.equals("jfu") || varType.equals("jc") || varType.equals("jp");

                            pickerVis = showPicker ? View.VISIBLE : View.GONE;

                            // The help button appears only on arguments 1 and 2 of code 664.
                            // onClick opens class or method help for them.
                            helpVis = ((actionCode == 664) &&
                                       ((argNo == 1) || (argNo == 2))) ?
                                View.VISIBLE :
                                View.GONE;

                            // The action button gets a different icon and meaning by code and
                            // type. onClick decides what each one does by action code.
                            if ((actionCode == 37) ||
                                ((actionCode == 39) && (argNo == 1)) ||
                                ((actionCode == 664) &&
                                    ((argNo == 1) || (argNo == 0) ||
                                     ((argNo >= 3) && (argNo <= 7)))) ||
                                ((actionCode == 665) && (argNo == 1)))
                            {
                                argActionButtons[argNo].setImageResource(ThemeUtil.getResId(this, R.attr.iconCoffee));
                                buttonVis = View.VISIBLE;
                            }
                            else if (varType.equals("score"))
                            {
                                argActionButtons[argNo].setImageResource(ThemeUtil.getResId(this, R.attr.iconTestTask));
                                typeFace = Typeface.MONOSPACE;
                                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT;
                                buttonVis = View.VISIBLE;
                            }
                            else if (varType.equals("js"))
                            {
                                argActionButtons[argNo].setImageResource(ThemeUtil.getResId(this, R.attr.iconTestTask));
                                argEdits[argNo].setGravity(Gravity.TOP | Gravity.LEFT);
                                inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT;
                                buttonVis = View.VISIBLE;
                            }
                            else if (actionCode == 131 && argNo == 0)
                            {
                                buttonVis = View.VISIBLE;
                                argActionButtons[argNo].setImageResource(ThemeUtil.getResId(this, R.attr.iconDir));
                            }

                            // The test actions' argument 1 force a picker button, and for code 347
                            // number input. For code 344 the test type in argument 0 can turn the
                            // picker off.
                            if (actionCode == 347 && argNo == 1)
                            {
                                pickerVis = View.VISIBLE;
                                inputType = InputType.TYPE_CLASS_NUMBER;
                            }
                            else if (actionCode == 342 && argNo == 1)
                                pickerVis = View.VISIBLE;
                            else if (actionCode == 343 && argNo == 1)
                                pickerVis = View.VISIBLE;
                            else if (actionCode == 344 && argNo == 1)
                                pickerVis = TestTypeParserC.isNoPicker(
                                    TestTypeParserC.fromIndex(getArg(0))) ? View.GONE : View.VISIBLE;
                            else if (actionCode == 346 && argNo == 1)
                                pickerVis = View.VISIBLE;
                            else if (actionCode == 135 &&
                                    argNo == 2 &&
                                    labels != null &&
                                    labels.size() > 0)
                                pickerVis = View.VISIBLE;
                            else if (TextUtils.isEmpty(argText) &&
                                ((actionCode == 559 && argNo == 1) ||
                                 (actionCode == 699 && argNo == 1)))
                                argText = "default:default";

                            // The config button of code 69 argument 3 opens the scene element
                            // editor through editSceneElement.
                            configVis = (actionCode == 69 && argNo == 3) ?
                                View.VISIBLE :
                                View.GONE;

                            // Multi-line specs add the multi-line flag to whatever input type was
                            // chosen above.
                            int lines = ActionSpecs.getLines(actionCode, argNo);
                            if (lines > 1)
                                inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                            super.setArgLines(argNo, lines);

                            // Filters also apply when setText runs on the next lines. Setting the
                            // 8-character limit only when the text is shorter keeps an existing
                            // longer value from being cut.
                            if (actionCode == 15 && argNo == 0 && (argText == null || argText.length() < 8))
                                argEdits[argNo].setFilters(new InputFilter[]{
                                    new InputFilter.LengthFilter(8)});

                            // Text goes in before the input type and typeface are set, then
                            // tidyEdit runs on the finished field.
                            argEdits[argNo].setText(argText);
                            argEdits[argNo].setInputType(inputType);
                            argEdits[argNo].setTypeface(typeFace);
                            FileUtil.tidyEdit(argEdits[argNo]);
                            editVis = View.VISIBLE;
                        }
                        break;
                    }
                    case 2:
                    {
                        // An app argument shows its label and icon. When no package is set or the
                        // icon fails to load, a warning drawable is shown.
                        AppArg appArg = action.getAppArg(argNo);
                        Drawable icon = null;
                        if (appArg.hasPackage())
                        {
                            valueVis = View.VISIBLE;
                            argValueTexts[argNo].setText(appArg.getLabel());
                            icon = appArg.loadIcon(getPackageManager());
                        }
                        if (icon == null)
                            argIcons[argNo].setImageResource(R.drawable.cust_warning);
                        else
                            argIcons[argNo].setImageDrawable(icon);
                        imageVis = View.VISIBLE;
                        break;
                    }
                    case 3:
                    {
                        // Boolean arguments show as a spinner indexed by the stored value, or as a
                        // checkbox using the spec default when unset.
                        BoolArg boolArg = action.getBoolArg(argNo);
                        if (ActionSpecs.isBoolSpinner(actionCode, argNo))
                        {
                            setSpinnerItems(argNo, ActionSpecs.getSpinnerRes(actionCode, argNo),
                                    boolArg.hasValue() ? boolArg.getIndex() : 0);
                            spinnerVis = View.VISIBLE;
                        }
                        else
                        {
                            argCheckBoxes[argNo].setChecked(boolArg.hasValue() ? boolArg.isChecked() :
                                    ActionSpecs.getDefaultBool(actionCode, argNo));
                            checkVis = View.VISIBLE;
                        }
                        break;
                    }
                    case 4:
                    {
                        // Every code except 138 starts with the variable toggle. Later it is
                        // hidden in beginner mode and when running at once.
                        toggleVis = (actionCode != 138) ? View.VISIBLE : View.GONE;

                        IconArg iconArg = action.getIconArg(argNo);
                        // When setupIconArg returns true the row only shows the text field and the
                        // break skips the image setup.
                        if (setupIconArg(iconArg, argNo))
                        {
                            editVis = View.VISIBLE;
                            break;
                        }

                        // The toggle is removed in beginner mode and when running at once. It
                        // stays hidden for code 138, which was already set to GONE.
                        toggleVis = (!isBeginnerMode() && runMode == RunMode.None) ? toggleVis : View.GONE;
                        // Code 60 argument 8 gets a default place icon when unset.
                        if (actionCode == 60 && argNo == 8 && iconArg.isUnset())
                            iconArg.setResource(getResources(), ThemeUtil.getResId(this, R.attr.iconPlace));

                        // When the icon draws, the image is shown, with the action button only if
                        // the icon carries an action. When it does not, the value text is shown.
                        if (refreshIconArg(action, argNo))
                        {
                            if (iconArg.hasAction())
                                buttonVis = View.VISIBLE;
                        }
                        else
                            valueVis = View.VISIBLE;
                        imageVis = View.VISIBLE;
                        break;
                    }
                    case 5:
                    {
                        // Bundle arguments show a summary whose style reflects the bundle's
                        // validity. Plugin argument 0 also gets the config button.
                        BundleArg bundleArg = action.getBundleArg(argNo);
                        argValueTexts[argNo].setText(bundleArg.getSummary());
                        BundleUtil2.styleSummary(argValueTexts[argNo], bundleArg.isValid());
                        valueVis = View.VISIBLE;
                        if (ActionSpecs.isPlugin(actionCode) && argNo == 0)
                            configVis = View.VISIBLE;
                        break;
                    }
                    // Type 6 adds nothing, so only the row and its label show.
                    case 6:
                        break;
                    default:
                        TaskerLog.error(TAG, "setUIFromAction: bad arg type");
                        break;
                }
            }
            else
                labelVis = View.GONE;

            // The variable button follows the text field. It is hidden for a few code and argument
            // pairs whose field is not meant for variable insertion.
            int varButtonVis = ((actionCode == 15) && (argNo == 1)) ||
                    ((actionCode == 131) && ((argNo == 1) || (argNo == 0))) ||
                    ((actionCode == 129) && (argNo == 1)) ||
                    ((actionCode == 664) && (argNo == 2)) ? View.GONE : editVis;

            // Row hiding rules checked in order. The first matching code rule decides, so later
            // rules for the same code never run once an earlier one matches.
            if (ActionSpecs.isPlugin(actionCode))
            {
                if (argNo == 1 || argNo == 2)
                    rowVis = View.GONE;
            }
            else if (((actionCode == 536 && argNo == 5) || (actionCode == 523 && argNo == 5) ||
                        (actionCode == 525 && argNo == 6)) && !DeviceInfo.supportsNotificationActions())
                rowVis = View.GONE;
            else if (actionCode == 60 && (argNo == 4 || argNo == 5) && FileUtil.hasRestriction())
                rowVis = View.GONE;
            else if (actionCode == 123 && argNo == 5)
                rowVis = View.GONE;
            else if (actionCode == 133)
            {
                // Code 133 shows argument 2 when audio is supported and argument 1 when it is not.
                // Each row hides the other.
                boolean audioSupported = isAudioArgSupported();
                if ((audioSupported && argNo == 1) || (!audioSupported && argNo == 2))
                    rowVis = View.GONE;
            }
            else if (actionCode == 111 && argNo == 0 && FileUtil.sdkVersion() >= 19)
            {
                // On SDK 19 and later this row is hidden and its text cleared, so a hidden value
                // is not saved or validated.
                rowVis = View.GONE;
                FileUtil.setEditText(argEdits[argNo], "");
            }
            else if (actionCode == 41 && argNo == 2 && !ActionSpecs.hasPhonePermission(this))
                rowVis = View.GONE;
            else if (actionCode == 810 && argNo == 3 && FileUtil.sdkVersion() >= 19)
            {
                rowVis = View.GONE;
                argCheckBoxes[argNo].setChecked(false);
            }
            else if (argNo == 1 && ArgVisibility.appliesTo(actionCode) && !ArgVisibility.isShown(actionCode, getArg(0)))
                rowVis = View.GONE;
            else if (actionCode == 185 && argNo == 1 && getArg(0) == 4)
                rowVis = View.GONE;
            else if (actionCode == 442 && argNo == 1 && getArg(0) == 0)
                rowVis = View.GONE;
            else if (actionCode == 559 && argNo == 6 && FileUtil.sdkVersion() <= 14)
                rowVis = View.GONE;
            else if (actionCode == 53 && argNo == 3)
            {
                // The values() index comes from a spinner position, so the spinner must list the
                // enum's constants in order.
                WebViewActionType webViewAction = WebViewActionType.values()[getArg(2)];
                if (!(webViewAction == WebViewActionType.Find || webViewAction == WebViewActionType.LoadURL))
                    rowVis = View.GONE;
            }
            else if (actionCode == 60 && FileUtil.getText(argEdits[3]).length() == 0 && (argNo == 4 || argNo == 5))
                rowVis = View.GONE;
            else if (actionCode == 60 && argNo == 7)
            {
                // Argument 7 of code 60 shows only when argument 6 holds a nonzero integer. Empty
                // or non-numeric text hides it.
                Integer settingCode = FileUtil.parseInt(FileUtil.getText(argEdits[6]));
                if (settingCode == null || settingCode.intValue() == 0)
                    rowVis = View.GONE;
            }
            else if (actionCode == 598 && argNo == 7 && !argCheckBoxes[6].isChecked())
                rowVis = View.GONE;
            else if (actionCode == 15 && argNo == 0)
            {
                // Code 15 hides argument 0 while boolean argument 4 is checked. The checkbox
                // handler stores that boolean first, then redraws row 0.
                if (action.getBoolArg(4).isChecked())
                    rowVis = View.GONE;
            }
            else if (actionCode == 64 && argNo == 3)
            {
                // Code 64 shows argument 3 only for the move-to-marker, move-to-point and set-zoom
                // operations chosen in argument 2.
                MapOp mapOp = MapOp.values()[getArg(2)];
                if (!(mapOp == MapOp.MoveToMarker || mapOp == MapOp.MoveToMarkerAnimated ||
                        mapOp == MapOp.MoveToPoint || mapOp == MapOp.MoveToPointAnimated ||
                        mapOp == MapOp.SetZoom))
                    rowVis = View.GONE;
            }
            else if (actionCode == 135)
            {
                // Goto rows depend on the goto type picked in argument 0.
                if (!ActionSpecs.isGotoArgVisible(getArg(0), argNo))
                    rowVis = View.GONE;
            }
            else if (actionCode == 47)
            {
                // Code 47 hides arguments 2 and 3, and also argument 4, when the window type in
                // argument 1 is a full activity type.
                if (argNo != 2 && argNo != 3)
                {
                    if (argNo == 4 && Scene.isActivityFullType(ActivityWindowType.values()[getArg(1)]))
                        rowVis = View.GONE;
                }
                else if (Scene.isActivityFullType(ActivityWindowType.values()[getArg(1)]))
                    rowVis = View.GONE;
            }
            else if (actionCode == 119)
            {
                // Code 119 hides rows by sensor mode: argument 4 outside mode 0, argument 1 in
                // mode 1, argument 3 in mode 2.
                int sensorMode = getArg(0);
                if (argNo == 4)
                {
                    if (sensorMode != 0)
                        rowVis = View.GONE;
                }
                else if (argNo == 1)
                {
                    if (sensorMode == 1)
                        rowVis = View.GONE;
                }
                else if (argNo == 3 && sensorMode == 2)
                    rowVis = View.GONE;
            }
            else if (actionCode == 444 && argNo == 1 && getArg(0) != 1)
                rowVis = View.GONE;
            else if (actionCode == 643 && argNo == 1 && getArg(0) != 0)
                rowVis = View.GONE;
            else if (actionCode == 664)
            {
                // Code 664 reads the assignment script in argument 2. Argument 0 shows only when
                // the assignment's return type can be displayed, and the type is appended to its
                // label.
                String scriptText = action.getStringArg(2).getValue();

                // Argument 0's label is extended with append, not set. This relies on the earlier
                // setText of the label in the same pass.
                if (argNo == 0)
                {
                    String returnType = null;
                    String [] parts = FunctionUtil.parseAssignment(scriptText);
                    if (parts != null)
                        returnType = FunctionUtil.getReturnType(parts[1], false);
                    if (FunctionUtil.isDisplayable(returnType))
                        argLabels[argNo].append(" " + FunctionUtil.formatReturn(FunctionUtil.shortClassName(returnType)));
                    else
                        rowVis = View.GONE;
                }
                else if ((argNo >= 3) && (argNo <= 7))
                {
                    // paramTypes is parsed once per setUIFromAction call and reused for arguments
                    // 3 to 7.
                    if (paramTypes == null)
                    {
                        paramTypes = null;
                        String [] parts = FunctionUtil.parseAssignment(scriptText);
                        if (parts != null)
                            paramTypes = FunctionUtil.getParamTypes(parts[1], false);
                    }

                    if (paramTypes != null)
                    {
                        // Arguments 3 to 7 map to parameters 0 to 4. With two parameters arguments
                        // 3 and 4 show and 5 to 7 hide. An unparsable script hides all five.
                        int paramNo = argNo - 3;
                        if (paramNo >= paramTypes.length)
                            rowVis = View.GONE;
                        else
                        {
                            String type = paramTypes[paramNo];
                            argLabels[argNo].append(" " + FunctionUtil.formatParam(FunctionUtil.shortClassName(type)));
                        }
                    }
                    else
                        rowVis = View.GONE;
                }
            }
            else if (argNo == 0 && actionCode == 915 && ActionValidator.getCpuCount() < 2)
                rowVis = View.GONE;

            // The disabled marker follows the argument's stale flag, which refreshAction sets
            // through updateReferences.
            int disabledVis = action.getArg(argNo).isStale() ? View.VISIBLE : View.GONE;
            argDisabledViews[argNo].setVisibility(disabledVis);
            argLabels[argNo].setVisibility(labelVis);
            argValueTexts[argNo].setVisibility(valueVis);
            argEdits[argNo].setVisibility(editVis);
            argVarButtons[argNo].setVisibility(varButtonVis);
            argEdits[argNo].setHint(showHint ? ResourceUtil.getString(this, 726, new Object[0]) : "");
            argImageLayouts[argNo].setVisibility(imageVis);
            argActionButtons[argNo].setVisibility(buttonVis);
            argCheckBoxes[argNo].setVisibility(checkVis);
            argSpinners[argNo].setVisibility(spinnerVis);
            // Enabling is applied only to a visible spinner, so a hidden spinner keeps its old
            // enabled state.
            if (spinnerVis == View.VISIBLE)
                argSpinners[argNo].setEnabled(spinnerEnabled);
            argSeekers[argNo].setVisibility(seekVis);
            argPlusButtons[argNo].setVisibility(seekVis);
            argMinusButtons[argNo].setVisibility(seekVis);
            argVarToggleButtons[argNo].setVisibility(toggleVis);
            argPickerButtons[argNo].setVisibility(pickerVis);
            argConfigButtons[argNo].setVisibility(configVis);
            argHelpButtons[argNo].setVisibility(helpVis);
            argRows[argNo].setVisibility(rowVis);
            finishArgRow(argNo);
        }

        // After a full pass, rows from the argument count up to the tenth are hidden, so rows from
        // the previous action do not linger.
        if (specifiedArgNo == -1)
        {
            // hide rows beyond the action's args
            for (; argNo < 10; argNo++)
                argRows[argNo].setVisibility(View.GONE);
            // Conditions are hidden for codes 300, 40 and 38 and whenever the action runs at once.
            int code = (action == null) ? -1 : action.getCode();
            super.setConditionsVisibility((code != 300 && code != 40 && code != 38 && runMode == RunMode.None) ?
                    View.VISIBLE : View.GONE);
            refreshLayout();
        }
    }

    /**
     * Argument 3 of code 64 is the map position argument. The point, marker and zoom checks all
     * build on this.
     */
    private boolean isMapPositionArg(int argNo)
    {
        return (action.getCode() == 64) && (argNo == 3);
    }

    /**
     * A marker is any map position argument that is neither a point nor a zoom.
     */
    private boolean isMapMarkerArg(int argNo)
    {
        return isMapPositionArg(argNo) && !isMapPointArg(argNo) && !isMapZoomArg(argNo);
    }

    /**
     * Extra setup per action code. Only code 664 needs any: it initialises FunctionUtil for the
     * function pickers and help.
     */
    final void initExtras()
    {
        if (action != null)
        {
            switch (action.getCode())
            {
                case 664:
                    FunctionUtil.init(this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A point when argument 2 picks MoveToPoint or its animated form, compared by enum ordinal.
     */
    private boolean isMapPointArg(int argNo)
    {
        boolean yes = false;

        if (isMapPositionArg(argNo))
        {
            int mapOp = getArg(2);

            if (mapOp == MapOp.MoveToPoint.ordinal() ||
                    mapOp == MapOp.MoveToPointAnimated.ordinal())
                yes = true;
        }

        return yes;
    }

    /**
     * Re-resolves the action's references to apps, scenes and data. This updates the stale flags
     * the rows show.
     */
    private void refreshAction()
    {
        if (action != null)
            action.updateReferences(getPackageManager(), getData(), sceneName, null);
    }

    /**
     * The zoom argument exists only while argument 2 is SetZoom. Its text then holds an integer
     * zoom or a variable.
     */
    private boolean isMapZoomArg(int argNo)
    {
        return isMapPositionArg(argNo) && (getArg(2) == MapOp.SetZoom.ordinal());
    }

    /**
     * Finishes the edit. When editing for a task, the packed action and its index go back as the
     * result. When running at once, the action is run and the activity finishes.
     */
    final void commitAction()
    {
        // Running at once in restricted mode refuses codes 139, 133 and 138, and code 159 while
        // any scene matching its name is showing. Refusal shows an error and leaves the activity
        // open.
        if (runMode != RunMode.None)
        {
            boolean proceed;

            if (Permissions.isRestrictedMode(this))
            {
                int actionCode = action.getCode();
                if (actionCode != 139 && actionCode != 133 && actionCode != 138)
                {
                    proceed = true;

                    // Every scene id found for the name in argument 0 is checked. One showing
                    // scene is enough to refuse.
                    if (actionCode == 159)
                    {
                        String scenePrefix = action.getStringArg(0).getValue();
                        ProfileDataSource data = DataStore.getInstance(this);
                        Iterator iterator = data.getSceneIds(scenePrefix).iterator();
                        while (iterator.hasNext())
                        {
                            if (data.isSceneShowing(((Integer) iterator.next()).intValue()))
                            {
                                proceed = false;
                                break;
                            }
                        }
                    }
                }
                else
                    proceed = false;

                if (!proceed)
                    FileUtil.showError(this, 1451, new Object[]{ActionSpecs.getName(actionCode)});
            }
            else
                proceed = true;

            if (proceed)
            {
                // Runs the single action with the default priority. The last flag is true only in
                // UI run mode.
                ExecuteService.runActions(this,
                        new TaskAction[]{action},
                        TaskerAppWidgetConfigure.getDefaultPriority(this),
                        runMode == RunMode.UI);

                finishAndExecute();
            }
        }
        else
        {
            // The extra keys "actisss" and "actionindex" are what the list-item flow (request 5)
            // and other callers read back.
            Intent intent = new Intent();
            intent.putExtra("actisss", action.pack(0).toBundle());
            intent.putExtra("actionindex", actionIndex);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Opens the variable picker for the current action. The listener is given the title so it can
     * tell which picker answered.
     */
    private void showVariablesPicker(int titleId)
    {
        VariablePickListener listener = new VariablePickListener(this, titleId);
        super.pickVariable(titleId, false, action, listener);
    }

    /**
     * Copies every widget into the action: label, stop-on-error, conditions, then each argument by
     * type. validateAndFinish and onSaveInstanceState call it, and onClick calls it before a test
     * run of code 156.
     */
    private void setActionFromUI()
    {
        int code = action.getCode();

        // An unchecked label box clears the label, even if the text field still holds one.
        if (labelCheckBox.isChecked())
            action.setLabel(FileUtil.getText(labelEditText));
        else
            action.setLabel(null);

        // A hidden continue-on-error row means stop on error, so a hidden, still-checked box
        // cannot turn it off.
        action.setStopOnError(continueOnErrorLayout.getVisibility() != View.VISIBLE || !continueOnErrorCheckBox.isChecked());
        action.setConditions(getConditions());

        for (int argNo = 0; argNo < action.getArgCount(); argNo++)
        {
            switch (action.getArgType(argNo))
            {
                case 0:
                {
                    // Variable mode stores the variable through saveIntVariable and skips the
                    // value logic.
                    if (argIsVariable[argNo])
                    {
                        saveIntVariable(action, argNo);
                        break;
                    }
                    // Integer.MAX_VALUE marks "store nothing". It stays set only when non-numeric
                    // text was stored as a variable instead.
                    int value = Integer.MAX_VALUE;
                    // Code 820 maps spinner positions 1 to 3 to the same values and anything else
                    // to 0.
                    if (code == 820)
                    {
                        switch (getArg(argNo))
                        {
                            case 1:
                                value = 1;
                                break;
                            case 2:
                                value = 2;
                                break;
                            case 3:
                                value = 3;
                                break;
                            default:
                                value = 0;
                                break;
                        }
                    }
                    else if (code == 101 && (argNo == 6 || argNo == 8 || argNo == 7 || argNo == 9))
                    {
                        // Camera arguments on hidden rows store 0. Visible ones map the selected
                        // label back to its value, and an unknown label (-1) is also stored as 0.
                        if (argRows[argNo].getVisibility() == View.GONE)
                            value = 0;
                        else if (argNo == 9)
                            value = CameraProxy.getValue(res, (String) argSpinners[argNo].getSelectedItem(), ActionSpecs.focusValues);
                        else if (argNo == 8)
                            value = CameraProxy.getValue(res, (String) argSpinners[argNo].getSelectedItem(), ActionSpecs.flashValues);
                        else if (argNo == 6)
                            value = CameraProxy.getValue(res, (String) argSpinners[argNo].getSelectedItem(), ActionSpecs.sceneValues);
                        else if (argNo == 7)
                            value = CameraProxy.getValue(res, (String) argSpinners[argNo].getSelectedItem(), ActionSpecs.whiteValues);
                        if (value == -1)
                            value = 0;
                    }
                    else if (ActionSpecs.getSpinnerValues(getResources(), code, argNo, action) != null)
                        value = getArg(argNo);
                    else if (ActionSpecs.isSeekbar(code, argNo))
                    {
                        // Stores the progress plus the spec minimum, the reverse of the shift in
                        // setUIFromAction.
                        value = argSeekers[argNo].getProgress();
                        int offset = ActionSpecs.getMin(code, argNo);
                        if (offset > Integer.MIN_VALUE)
                            value += offset;
                    }
                    else
                    {
                        // Empty text stores 0. Text that is not an integer is kept as a variable.
                        String text = FileUtil.getText(argEdits[argNo]);
                        if (text.length() == 0)
                            value = 0;
                        else
                        {
                            Integer parsed = FileUtil.parseInt(text);
                            if (parsed == null)
                                action.getIntArg(argNo).setVariable(text);
                            else
                                value = parsed;
                        }
                    }
                    if (value != Integer.MAX_VALUE)
                        action.setIntArg(argNo, value);
                    break;
                }
                case 1:
                {
                    String value;
                    // Code 999 stores the selected light name. The zoom argument stores progress+1
                    // or the variable text. A few listed arguments read the editable's raw text
                    // instead of going through FileUtil.getText.
                    if (code == 999)
                        value = (String) argSpinners[argNo].getSelectedItem();
                    else if (isMapZoomArg(argNo))
                    {
                        if (!argIsVariable[argNo])
                            value = String.valueOf(argSeekers[argNo].getProgress() + 1);
                        else
                            value = FileUtil.getText(argEdits[argNo]);
                    }
                    else if ((code == 51 && argNo == 3) || (code == 547 && argNo == 1) || (code == 598 && (argNo == 1 || argNo == 7)))
                        value = argEdits[argNo].getText().toString();
                    else
                        value = FileUtil.getText(argEdits[argNo]);

                    // After reading, a few type and code rules adjust the text before it is
                    // stored.
                    String varType = ActionSpecs.getArgType(code, argNo);
                    if (code == 699 && argNo == 2)
                    {
                        // Code 699 argument 2 always ends in ".wav": "beep" becomes "beep.wav",
                        // and "beep.wav" is kept.
                        if (!FileUtil.getExtension(value, false).equals("wav"))
                            value = value + ".wav";
                    }
                    else if (varType.equals("k") && value.length() == 0)
                        value = RandomName.generate();
                    else if ((varType.equals("d") || varType.equals("f")) && (code != 116 || argNo != 2))
                        value = FileUtil.tidyPath(value, true);
                    // Every string argument is written back, including empty text.
                    action.setStringArg(argNo, value);
                    break;
                }
                // App and bundle arguments are not read from widgets. The pickers write them
                // straight into the action when they return.
                case 2:
                case 5:
                    break;
                case 3:
                    // Spinner booleans store the spinner position. Checkbox booleans store the
                    // checked state.
                    if (ActionSpecs.isBoolSpinner(code, argNo))
                    {
                        action.getBoolArg(argNo).setIntValue(getArg(argNo));
                        break;
                    }
                    action.setBoolArg(argNo, argCheckBoxes[argNo].isChecked());
                    break;
                case 4:
                    saveIconArg(action, argNo);
                    break;
                default:
                    TaskerLog.error(TAG, "setActionFromUI: bad arg type");
                    break;
            }
        }
    }

    /**
     * Checks the widgets before they are copied into the action. On the first problem it shows a
     * message and returns at once. It returns true only when every check passes.
     */
    private boolean validateUiValues()
    {
        boolean ok;

        try
        {
            // The URI argument index used by the exclusivity check of codes 250 and 111. Code 250
            // changes it to 1.
            int uriArgNo = 2;
            int code = action.getCode();
            String label = FileUtil.getText(labelEditText);
            int labelLength = label.length();

            // Code 551 needs at least one item in its list.
            if (code == 551)
            {
                if (listBuilderView.getCount() == 0)
                    return FileUtil.showError(this, 1026, new Object[0]);
            }
            else if (code == 300)
            {
                // Code 300 needs a label. Its label must also not match another action's label,
                // unless it is the label the action started with.
                if (labelLength == 0)
                    return FileUtil.showError(this, 64, new Object[]{ResourceUtil.getString(this, 225, new Object[0])});

                // duplicate label
                if (labels != null && labels.contains(label) && (initialLabel == null || !initialLabel.equals(label)))
                    return FileUtil.showError(this, 1007, new Object[]{label});
            }

            boolean failed;
            // Shown conditions are validated by the base class. Codes 35 and 37 without shown
            // conditions go through the error helper instead.
            if (conditionsShown())
                failed = !super.validateConditions(false, true);
            else if (code == 35 || code == 37)
                failed = !FileUtil.showError(this, 1146, new Object[0]);
            else
                failed = false;

            if (failed)
                ok = false;
            else if (code == 406 && argSeekers[1].getProgress() > 0 && argCheckBoxes[2].isChecked())
                ok = FileUtil.showError(this, 1508, new Object[0]);
            else if (code == 812 && argSeekers[0].getProgress() < 7 && argSeekers[1].getProgress() == 0 &&
                    argSeekers[2].getProgress() == 0 && !argIsVariable[0] && !argIsVariable[1] && !argIsVariable[2])
                ok = FileUtil.showError(this, 1362, new Object[0]);
            else
            {
                // Codes 35 and 30 need at least one of their first five seekbars to be nonzero or
                // in variable mode.
                if (code == 35 || code == 30)
                {
                    boolean oneSet = false;
                    for (int argNo = 0; argNo < 5; argNo++)
                    {
                        // has a value or a variable
                        if (argSeekers[argNo].getProgress() != 0 || argIsVariable[argNo])
                        {
                            oneSet = true;
                            break;
                        }
                    }
                    if (!oneSet)
                        return FileUtil.showError(this, 542, new Object[0]);
                }

                // Code 119 needs exactly one of the raw value and the filter. A raw value is
                // refused in sensor mode 1. A repeat count above 1 is refused in mode 2 and
                // together with a raw value.
                if (code == 119)
                {
                    String rawValue = FileUtil.getText(argEdits[1]);
                    String filterValue = FileUtil.getText(argEdits[2]);

                    boolean rawSet = !TextUtils.isEmpty(rawValue);
                    boolean filterSet = !TextUtils.isEmpty(filterValue);
                    if ((!rawSet && !filterSet) || (rawSet && filterSet))
                        return FileUtil.showError(this, 1284, new Object[0]);
                    int sensorType = getArg(0);
                    if (rawSet && sensorType == 1)
                        return FileUtil.showError(this, 1884, new Object[0]);
                    // The seekbar shows the count minus one, so progress 1 or more means a count
                    // of at least 2.
                    if (!argIsVariable[3] && argSeekers[3].getProgress() + 1 > 1)
                    {
                        if (sensorType == 2)
                            return FileUtil.showError(this, 368, new Object[0]);
                        if (rawSet)
                            return FileUtil.showError(this, 1542, new Object[0]);
                    }
                }

                // Raised when a global variable name is entered in a "uvar" argument. A one-time
                // hint is then shown at the very end.
                boolean needsGlobalHint = false;

                for (int argNo = 0; argNo < action.getArgCount(); argNo++)
                {
                    // The label text plus a space is used as the prefix of each message.
                    String argLabel = FileUtil.getText(argLabels[argNo]) + " ";
                    EditText edit = argEdits[argNo];
                    String raw = FileUtil.getText(edit);

                    switch (action.getArgType(argNo))
                    {
                        case 0:
                        {
                            int value = Integer.MAX_VALUE;
                            // Seekbar integers are checked as a variable when in variable mode.
                            // Otherwise they are turned back into their value for the range check
                            // below.
                            if (ActionSpecs.isSeekbar(code, argNo))
                            {
                                if (!validateArgVariable(argNo, argLabel))
                                    return false;

                                // A goto by index (argument 0 at 0) must stay under the action
                                // count and cannot target its own position.
                                if (code == 135 && getArg(0) == 0 && argNo == 1)
                                {
                                    int targetIndex = argSeekers[argNo].getProgress();
                                    if (targetIndex >= numberOfActions)
                                        return FileUtil.showError(this, 578, new Object[]{argLabel});
                                    if (targetIndex == actionIndex)
                                        return FileUtil.showError(this, 442, new Object[]{argLabel});
                                }
                                else
                                {
                                    value = argSeekers[argNo].getProgress();
                                    int offset = ActionSpecs.getMin(code, argNo);
                                    if (offset > Integer.MIN_VALUE)
                                        value += offset;
                                }
                            }
                            else
                            {
                                // Spinner values come from a fixed list, so they are not
                                // range-checked.
                                if (ActionSpecs.getSpinnerValues(getResources(), code, argNo, action) != null)
                                    break;

                                // Codes 888 and 890 skip the number check. Code 133 also skips it
                                // when audio is supported, because its number row is hidden then.
                                if (code != 888 && code != 890)
                                {
                                    if (code != 133 || !isAudioArgSupported())
                                    {
                                        // Empty number fields are refused, except for code 193,
                                        // which means 0, and code 188, which leaves the value
                                        // unchecked.
                                        if (edit.length() == 0)
                                        {
                                            if (code == 193)
                                                value = 0;
                                            else if (code != 188)
                                                return FileUtil.showError(this, 837, new Object[]{argLabel});
                                        }
                                        else
                                        {
                                            String text = FileUtil.getText(edit);
                                            // A simple variable name is accepted as it is.
                                            // Otherwise the text must parse as an integer.
                                            if (!VariableStore.isSimpleVarName(text))
                                            {
                                                Integer parsed = FileUtil.parseInt(text);
                                                if (parsed == null)
                                                    return FileUtil.showToastText(this, argLabel + ":" +
                                                        ResourceUtil.getString(this, 1066, new Object[0]), new Object[0]);
                                                value = parsed;
                                            }
                                        }
                                    }
                                }
                                else
                                    value = Integer.MAX_VALUE;
                            }

                            // Values pass when min <= value <= max. With min 0, max 100 and value
                            // 150, the toast ends "(0-100)".
                            if (value != Integer.MAX_VALUE)
                            {
                                int maxValue = ActionSpecs.getMax(code, argNo);
                                int minValue = ActionSpecs.getMin(code, argNo);
                                if (value >= minValue && value <= maxValue)
                                    break;
                                return FileUtil.showToastText(this, argLabel + ": " +
                                        ResourceUtil.getString(this, 481, new Object[0]) +
                                        " (" + minValue + "-" + maxValue + ")",
                                    new Object[0]);
                            }
                            break;
                        }
                        case 1:
                        {
                            String value = FileUtil.getText(edit);
                            if (code != 999)
                            {
                                // The zoom argument only needs a simple variable name in variable
                                // mode. Its seekbar value is always in range.
                                if (isMapZoomArg(argNo))
                                {
                                    if (argIsVariable[argNo] && !VariableStore.isSimpleVarName(raw))
                                        return FileUtil.showError(this, 1247, new Object[]{argLabel});
                                }
                                else if (!isMapMarkerArg(argNo) && (code != 135 || getArg(0) == 1) &&
                                        (code != 105 || argNo != 0 || argCheckBoxes[1].isChecked()))
                                {
                                    // Empty text fails only for mandatory arguments on visible
                                    // rows, so hidden mandatory rows cannot block saving.
                                    if (edit.length() == 0)
                                    {
                                        if (ActionSpecs.isMandatory(code, argNo) && argRows[argNo].getVisibility() == View.VISIBLE)
                                            return FileUtil.showError(this, 961, new Object[]{argLabel});
                                    }
                                    else
                                    {
                                        // A goto by label cannot target the action's own label.
                                        if (code == 135 && getArg(0) == 1 && FileUtil.getText(labelEditText).equals(value))
                                            return FileUtil.showError(this, 442, new Object[]{argLabel});

                                        // Scene arguments naming a stored scene are checked with
                                        // checkScene. The problem object shows its own message.
                                        if (ActionSpecs.isSceneArg(code, argNo) && getData().hasScene(value))
                                        {
                                            SceneError problem = ActionSpecs.checkScene(getResources(), code, argNo,
                                                    getData().getScene(value));
                                            if (problem != null)
                                            {
                                                problem.showError(this);
                                                return false;
                                            }
                                        }
                                        else
                                        {
                                            // Other string arguments are checked by type string.
                                            // Only one type branch applies per argument.
                                            String varType = ActionSpecs.getArgType(code, argNo);

                                            if (varType.equals("rtn"))
                                            {
                                                if (value.startsWith("%"))
                                                {
                                                    if (!VariableStore.isSimpleVarName(value))
                                                        return FileUtil.showError(this, 1247, new Object[]{argLabel});
                                                }
                                                else if (value.length() > 0)
                                                {
                                                    // A ringtone name must exist for the type in
                                                    // argument 0, except the word "Silent", which
                                                    // setUIFromAction also uses as a default.
                                                    int ringtoneType = getArg(0);
                                                    if (!value.equals("Silent") &&
                                                            UriHelper.getUri(this, ActionSpecs.getRingtoneType(ringtoneType), value) == null)
                                                        return FileUtil.showError(this, 158,
                                                            new Object[]{ResourceUtil.getStringArray(this, 60)[ringtoneType], value});
                                                }
                                            }
                                            else if (varType.equals("pv"))
                                            {
                                                // "pv" text that starts with "%" must be a
                                                // well-formed reference. Other text passes.
                                                if (value.startsWith("%") && !VariableStore.isWellFormedRef(value))
                                                    return FileUtil.showError(this, 1247, new Object[]{argLabel});
                                            }
                                            else if (varType.equals("latlong"))
                                            {
                                                // A simple variable name is accepted. Otherwise the
                                                // text must parse as coordinates.
                                                if (!VariableStore.isSimpleVarName(value) && LocationTask.parseCoordinates(value) == null)
                                                    return FileUtil.showError(this, 1809, new Object[]{argLabel, value});
                                            }
                                            else if (varType.equals("c"))
                                            {
                                                // Type "c" needs digits only, so an empty value also
                                                // fails.
                                                if (value.length() == 0 || !TextUtils.isDigitsOnly(value))
                                                    return FileUtil.showError(this, 837, new Object[]{argLabel});
                                            }
                                            else if (varType.equals("v"))
                                            {
                                                // Type "v" must parse as a spec value or be a simple
                                                // variable name.
                                                if (ActionSpecs.parseValue(value) == null && !VariableStore.isSimpleVarName(value))
                                                    return FileUtil.showToastText(this, argLabel +
                                                        ResourceUtil.getString(this, 1706, new Object[0]), new Object[0]);
                                            }
                                            else if (varType.equals("jfu"))
                                            {
                                                // Type "jfu" needs a function string that
                                                // FunctionUtil considers valid.
                                                if (!FunctionUtil.isValidFunction(value))
                                                    return FileUtil.showError(this, 472, new Object[]{argLabel});
                                            }
                                            else if (varType.equals("col"))
                                            {
                                                // A colour given as a variable must be a well-formed
                                                // reference. A literal must be a valid colour.
                                                if (value.startsWith("%"))
                                                {
                                                    if (!VariableStore.isWellFormedRef(value))
                                                        return FileUtil.showError(this, 740, new Object[]{argLabel});
                                                }
                                                else if (!ColorUtil2.isValidColour(value))
                                                    return FileUtil.showToastText(this,
                                                        ResourceUtil.getString(this, 1322, new Object[0]), new Object[]{argLabel});
                                            }
                                            else if (varType.equals("sname"))
                                            {
                                                // A scene name must be a simple variable, the scene
                                                // being edited, a stored scene or a builtin one.
                                                if (value.startsWith("%"))
                                                {
                                                    if (!VariableStore.isSimpleVarName(value))
                                                        return FileUtil.showError(this, 1247, new Object[]{argLabel});
                                                }
                                                else if (!((sceneName != null && sceneName.equals(value)) ||
                                                            getData().hasScene(value) || ColorUtil.isBuiltin(value)))
                                                    return FileUtil.showError(this, 1347, new Object[]{value});
                                            }
                                            else if (varType.equals("act"))
                                            {
                                                // The action-name argument must map back to a code,
                                                // and that code must be allowed.
                                                int actionCode = ActionSpecs.codeFromName(value);
                                                if (actionCode == -1)
                                                    return FileUtil.showError(this, 1957, new Object[0]);
                                                if (ActionSpecs.isNotAllowed(actionCode))
                                                    return FileUtil.showToastText(this,
                                                        ResourceUtil.getString(this, 1033, new Object[0]).toLowerCase() + " " + value +
                                                        " " + ResourceUtil.getString(this, 811, new Object[0]), new Object[0]);
                                            }
                                            else if ((code != 415 && code != 416) || argNo != 1 || value.startsWith("%"))
                                            {
                                                // This branch covers all remaining types. For codes
                                                // 415 and 416, argument 1 reaches it only when it
                                                // starts with "%"; without "%" it must parse as an
                                                // integer (the last else).
                                                if (code == 877 && argNo == 7)
                                                {
                                                    if (value.length() > 0 && FileUtil.getText(argEdits[6]).length() == 0)
                                                        return FileUtil.showToastText(this, argLabel + ": " +
                                                            ResourceUtil.getString(this, 1888, new Object[0]), new Object[0]);
                                                }
                                                else if (code == 109)
                                                {
                                                    // A code 109 file that is neither a content URI nor
                                                    // a listed image extension only gives a warning, and
                                                    // validation goes on.
                                                    if (!value.startsWith("content://") &&
                                                            !value.endsWith(".jpg") &&
                                                            !value.endsWith(".png") &&
                                                            !value.endsWith(".jpeg") &&
                                                            !value.endsWith(".JPG") &&
                                                            !value.endsWith(".PNG") &&
                                                            !value.endsWith(".JPEG"))
                                                        FileUtil.showWarning(this, 1170, new Object[0]);
                                                }
                                                else if (varType.equals("var") || varType.equals("uvar"))
                                                {
                                                    // Code 549 needs a "%" name unless its argument 1
                                                    // box is checked.
                                                    if (code == 549)
                                                    {
                                                        if (!argCheckBoxes[1].isChecked() && !value.startsWith("%"))
                                                            return FileUtil.showError(this, 1247, new Object[]{value});
                                                    }
                                                    else
                                                    {
                                                        // Builtin variables cannot be written by most codes.
                                                        // Exceptions are code 590, and codes 598, 596 and
                                                        // 597 when their related argument leaves the
                                                        // variable unchanged.
                                                        if (VariableStore.isBuiltinVar(value) && code != 590 &&
                                                                (code != 598 || argCheckBoxes[6].isChecked()) &&
                                                                (code != 596 || TextUtils.isEmpty(FileUtil.getText(argEdits[2]))) &&
                                                                (code != 597 || TextUtils.isEmpty(FileUtil.getText(argEdits[4]))))
                                                            return FileUtil.showError(this, 535, new Object[0]);

                                                        // A well-formed reference that is not a simple name
                                                        // is accepted only when the code does not need a
                                                        // plain variable and is not 592.
                                                        if (!VariableStore.isSimpleVarName(value) &&
                                                                (!VariableStore.isWellFormedRef(value) || ActionSpecs.needsPlainVariable(code) || code == 592))
                                                            return FileUtil.showError(this, 740, new Object[]{value});

                                                        // Global names are refused in UI run mode and for
                                                        // category 120 codes other than 590. In a "uvar"
                                                        // argument they only raise the end-of-check hint.
                                                        if (!VariableStore.isLocalName(value))
                                                        {
                                                            if (runMode == RunMode.UI)
                                                                return FileUtil.showError(this, 1898, new Object[]{argLabel});
                                                            if (varType.equals("uvar"))
                                                                needsGlobalHint = true;
                                                            else if (code != 590 && ActionSpecs.getCategory(code) == 120)
                                                                return FileUtil.showError(this, 1898, new Object[]{argLabel});
                                                        }
                                                    }
                                                }
                                            }
                                            else if (FileUtil.parseInt(value) == null)
                                                return FileUtil.showToastText(this, argLabel + ":" +
                                                    ResourceUtil.getString(this, 1066, new Object[0]), new Object[0]);
                                        }
                                    }
                                }
                            }

                            // Argument 1 of code 101 drops a typed ".jpg": "pic.jpg" becomes
                            // "pic". The info message says so.
                            if (code == 101 && argNo == 1)
                            {
                                // the .jpg extension is added automatically
                                String fileName = FileUtil.getText(edit);
                                if (fileName.endsWith(".jpg"))
                                {
                                    FileUtil.showInfoText(this, argLabel + ResourceUtil.getString(this, 1125, new Object[0]), new Object[0]);
                                    edit.setText(fileName.substring(0, fileName.length() - 4));
                                }
                            }
                            break;
                        }
                        // An app argument must have a package chosen.
                        case 2:
                            if (!action.getAppArg(argNo).hasPackage())
                                return FileUtil.showToastText(this, argLabel + ResourceUtil.getString(this, 878, new Object[0]), new Object[0]);
                            break;
                        case 3:
                            // Code 47 argument 5 checked together with an overlay window type
                            // shows a notice and fails.
                            if (code == 47 && argNo == 5 && argCheckBoxes[argNo].isChecked() && getArg(1) == ActivityWindowType.Overlay.ordinal())
                            {
                                ServiceLocator.showNotice(this, 1328, 1080);
                                return false;
                            }
                            break;
                        case 4:
                            break;
                        // A bundle argument must be complete.
                        case 5:
                            if (!action.getBundleArg(argNo).isComplete())
                                return FileUtil.showError(this, 62, new Object[0]);
                            break;
                        case 6:
                            break;
                        default:
                            TaskerLog.error(TAG, "validateUIValues: code: " + action.getCode() + ": arg " + argNo +
                                    ": bad arg type: " + action.getArgType(argNo));
                            break;
                    }
                }

                // Owner and element of scene actions are checked only when neither holds a
                // variable reference. A full variable name in either must be well formed.
                if (ActionSpecs.isSceneVarAction(code))
                {
                    String owner = FileUtil.getText(argEdits[0]);
                    String elementName = FileUtil.getText(argEdits[1]);

                    if (VariableStore.containsAnyVarRef(owner))
                    {
                        if (VariableStore.isVarNameFull(owner) && !VariableStore.isWellFormedRef(owner))
                            return FileUtil.showError(this, 615, new Object[]{ResourceUtil.getString(this, 888, new Object[0])});
                    }
                    else if (VariableStore.containsAnyVarRef(elementName))
                    {
                        if (VariableStore.isVarNameFull(elementName) && !VariableStore.isWellFormedRef(elementName))
                            return FileUtil.showError(this, 615, new Object[]{ResourceUtil.getString(this, 184, new Object[0])});
                    }
                    else
                    {
                        ProfileDataSource data = getData();
                        // The owner counts as a data source if it is in the passed name list or if
                        // the data store has it as one.
                        boolean isDataSource = (dataSourceNames != null && dataSourceNames.contains(owner)) ||
                            data.hasDataSource(69, 0, owner);

                        // Code 65 matches the element text as a pattern against the element names.
                        // It fails only when no name matches and the owner is not a data source.
                        if (code == 65)
                        {
                            if (!isDataSource)
                            {
                                boolean found = false;
                                Iterator iterator = getElementNamesForAction(owner).iterator();
                                while (iterator.hasNext())
                                {
                                    if (StringMatcher.matches(elementName, (String) iterator.next()))
                                    {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                    return FileUtil.showError(this, 695, new Object[]{owner, elementName});
                            }
                        }
                        else if (code != 69)
                        {
                            // Other codes, apart from 69, need the element's type to accept the
                            // action code. An unknown element is allowed only for data-source
                            // owners.
                            ElementType type = findElementType(owner, elementName);
                            if (type == null)
                            {
                                if (!isDataSource)
                                    return FileUtil.showError(this, 695, new Object[]{owner, elementName});
                            }
                            else if (FileUtil.indexOfInt(code, SceneElementBase.getEventIndices(type)) == -1)
                                return FileUtil.showError(this, 1399, new Object[]{SceneElementBase.typeName(res, type)});
                        }
                    }
                }

                // A full activity window type for code 47 needs a stored scene that can go
                // fullscreen. Unknown scenes pass.
                if (code == 47)
                {
                    String fromName = FileUtil.getText(argEdits[0]);
                    if (Scene.isActivityFullType(ActivityWindowType.values()[getArg(1)]))
                    {
                        ProfileDataSource data = getData();
                        if (data.hasScene(fromName) && !data.isFullscreenCapable(fromName))
                            return FileUtil.showError(this, 1912, new Object[0]);
                    }
                }
                else if ((code != 250 && code != 111) || FileUtil.sdkVersion() < 19)
                {
                    // This whole branch runs unless the code is 250 or 111 on SDK 19 or later,
                    // which goes to the exclusivity check instead.
                    if (code == 915)
                    {
                        int cpuCode = getArg(0);
                        String governor = FileUtil.getText(argEdits[1]);
                        String minText = FileUtil.getText(argEdits[2]);
                        String maxText = FileUtil.getText(argEdits[3]);
                        Integer minValue = FileUtil.parseInt(minText);
                        Integer maxValue = FileUtil.parseInt(maxText);

                        // The governor must be a simple variable or a governor valid for the CPU
                        // in argument 0.
                        if (governor.startsWith("%"))
                        {
                            if (!VariableStore.isSimpleVarName(governor))
                                return FileUtil.showError(this, 1247, new Object[]{governor});
                        }
                        else if (!ActionValidator.isValidGovernor(cpuCode, governor))
                            return FileUtil.showError(this, 705,
                                    new Object[]{ResourceUtil.getString(this, 862, new Object[0]), governor});

                        // Both frequencies go through validateNumberArg, then min must not exceed
                        // max. Equal values pass here, but not for code 545 below.
                        if (!validateNumberArg(cpuCode, minText, minValue))
                            return false;

                        if (!validateNumberArg(cpuCode, maxText, maxValue))
                            return false;

                        if (minValue != null && maxValue != null && minValue.intValue() > maxValue.intValue())
                            return FileUtil.showError(this, 1488, new Object[0]);
                    }
                    else if (code == 545)
                    {
                        // Code 545 needs min strictly below max when both are numbers. Variables
                        // skip the check.
                        Integer minValue = FileUtil.parseInt(FileUtil.getText(argEdits[1]));
                        Integer maxValue = FileUtil.parseInt(FileUtil.getText(argEdits[2]));

                        if (minValue != null && maxValue != null &&
                            minValue.intValue() >= maxValue.intValue())
                            return FileUtil.showError(this, 1488, new Object[0]);
                    }
                    else if (code == 567)
                    {
                        // Waveforms are one or two "/"-separated parts, each an integer or a
                        // simple variable. "100/200" passes, while "/100", "100/" and "1/2/3"
                        // fail.
                        String waveforms = FileUtil.getText(argEdits[0]);

                        if (waveforms.length() > 0)
                        {
                            String [] waveformStrings = waveforms.split(Pattern.quote("/"));
                            // The start and end checks are needed because split drops a trailing
                            // empty part, so "100/" alone would give one valid part.
                            if (waveforms.endsWith("/") ||
                                waveforms.startsWith("/") ||
                                waveformStrings.length <= 0 ||
                                waveformStrings.length > 2)
                                return FileUtil.showToastText(this, ResourceUtil.getString(this, 61, new Object[0]) + ": " + waveforms, new Object[0]);

                            for (int waveformIndex = 0; waveformIndex < waveformStrings.length; waveformIndex++)
                            {
                                String waveform = waveformStrings[waveformIndex].trim();
                                if (TextUtils.isEmpty(waveform) || (FileUtil.parseInt(waveform) == null && !VariableStore.isSimpleVarName(waveform)))
                                    return FileUtil.showToastText(this, ResourceUtil.getString(this, 61, new Object[0]) + ": " + waveform, new Object[0]);
                            }
                        }
                    }
                    else if (code == 135 && getArg(0) == 1)
                    {
                        // A missing goto label only warns, so a label added later still works.
                        String targetLabel = FileUtil.getText(argEdits[2]);
                        if (labels == null || !labels.contains(targetLabel))
                            FileUtil.showWarning(this, 922, new Object[]{targetLabel});
                    }
                }
                else
                {
                    // Codes 250 and 111 on SDK 19 and later refuse text in argument 0 when the
                    // other field is also set: the URI argument, or for 111 the phone number in
                    // argument 3.
                    String phoneNumber = null;
                    if (code == 250)
                        uriArgNo = 1;
                    else
                        phoneNumber = FileUtil.getText(argEdits[3]);
                    String firstText = FileUtil.getText(argEdits[0]);
                    boolean otherSet = FileUtil.getText(argEdits[uriArgNo]).length() > 0 || !TextUtils.isEmpty(phoneNumber);
                    if (firstText.length() > 0 && otherSet)
                        return FileUtil.showError(this, 1720,
                                new Object[]{ResourceUtil.getString(this, 1543, new Object[0]), ResourceUtil.getString(this, 52, new Object[0])});
                }

                // When a global "uvar" name was entered, the result depends on showHintOnce: a
                // true return fails this pass.
                ok = !needsGlobalHint || !UsageCounter.showHintOnce(this, 1, 1407, 1);
            }
        }
        catch (NullPointerException npe)
        {
            // A NullPointerException anywhere in the checks shows a generic toast, and the
            // helper's return becomes the result.
            ok = FileUtil.showToastText(this, "data validation error, please contact the developer to fix", new Object[0]);
        }

        return ok;
    }

    /**
     * Validates, copies the UI into the action, then commits. Returns true only when committed.
     * Codes 16 and 312 can show a prompt first, and its listener takes over from there.
     */
    final boolean validateAndFinish()
    {
        boolean finishing = false;

        if (validateUiValues())
        {
            setActionFromUI();
            // Code 16 needs an active device admin and code 312 a supported interruption filter.
            // Without them a prompt appears instead of the commit.
            if (action != null && action.getCode() == 16 && !MyDeviceAdminReceiver.isActive(this))
                PromptDialog.createDialog(this, new DeviceAdminPromptListener(this),
                        1348,
                        ResourceUtil.getString(this, 301, new Object[0]),
                        R.string.button_label_ok,
                        R.string.button_label_no,
                        -1,
                        0).show(this);
            else if (action != null && action.getCode() == 312 && !InterruptionFilterHelper.isSupported())
                PromptDialog.createDialog(this, new FeaturePromptListener(this),
                    1962,
                    ResourceUtil.getString(this, 1906, new Object[0]),
                    R.string.button_label_ok,
                    R.string.button_label_no,
                    -1,
                    0).show(this);
            else
            {
                commitAction();
                finishing = true;
            }
        }

        return finishing;
    }

    /**
     * For code 69, opens the scene element editor on the element packed in argument 3, or on a new
     * element of the type picked in argument 1. The edited element returns as request 60.
     */
    private void editSceneElement()
    {
        if (action.getCode() == 69)
        {
            // Argument 3 holds the element in packed text form, and onActivityResult writes it
            // back as XML.
            String elementText = FileUtil.getText(argEdits[3]);
            SceneElementBase element = null;
            int typeIndex = getArg(1);
            // The spinner position indexes visibleTypes, so the spinner must list those types in
            // the same order.
            ElementType type = SceneElementBase.visibleTypes()[typeIndex];
            if (elementText.length() > 0)
            {
                try
                {
                    // Packed text that cannot be read shows the exception as a toast, and the
                    // editor does not open.
                    element = SceneElementBase.fromPacked(new PackedData(elementText));
                }
                catch (Exception e)
                {
                    FileUtil.showToastText(this, "oops: " + e.toString(), new Object[0]);
                }

                // When the stored element's type differs from the spinner, the spinner is moved to
                // the stored type so the two agree.
                if (element == null)
                    FileUtil.showToastText(this, "oops", new Object[0]);
                else if (element.getType() != type)
                {
                    // select the type of the stored element
                    ElementType[] types = SceneElementBase.visibleTypes();
                    // The empty loop stops at the matching type. A type not in visibleTypes would
                    // leave index at types.length.
                    int index;
                    for (index = 0; index < types.length && types[index] != element.getType(); index++) {}
                    argSpinners[1].setSelection(index, false);
                }
            }
            else
                element = SceneElementBase.create(this, type);

            if (element != null)
            {
                Scene scene = new Scene();
                // The element is edited against an empty Scene, with fixed flags 264.
                startActivityForResult(new Intent(this, SceneEditElement.class)
                        .putExtra("el", element.pack(0).toBundle())
                        .putExtra("sc", scene.pack(0).toBundle())
                        .putExtra("flags", 264), 60);
            }
        }
    }

    /**
     * Seeds argIsVariable from the action: true only for integer arguments that hold a variable.
     * setUIFromAction and setActionFromUI read these flags.
     */
    final void initVariableFlags()
    {
        for (int i=0; i < action.getArgCount(); i++)
            argIsVariable[i] = (action.getArgType(i) == 0) && action.getIntArg(i).isVariable();
    }

    /**
     * The calendar filter text for the title and location pickers comes from argument 1.
     */
    private String getCalendarSpecText()
    {
        return FileUtil.getText(argEdits[1]);
    }

    /**
     * Resets the execution service before finishing. The cancel menu item and onPause use it for
     * immediate-run edits, and commitAction uses it after running.
     */
    final void finishAndExecute()
    {
        ExecuteService.resetService(this);

        finish();
    }

    /**
     * Scene names, sorted by name, from the data store. The scene being edited is added and the
     * list re-sorted when it is not stored yet.
     */
    private List getSceneNames()
    {
        List scenes = getData().getSceneNames(-2, SceneSort.Alpha, true);

        if ((sceneName != null) && !scenes.contains(sceneName))
        {
            scenes.add(0, sceneName);
            FileUtil.sortList(scenes);
        }

        return scenes;
    }

    /**
     * Queries once, while the static cache is null. Returns false with a warning when no engine
     * answers the TTS data check intent.
     */
    final boolean loadTtsEngines()
    {
        if (ttsEngines == null)
            ttsEngines = getPackageManager().queryIntentActivities(new Intent("android.speech.tts.engine.CHECK_TTS_DATA"), 0);

        boolean ok = !FileUtil.isEmpty((Collection)ttsEngines);
        if (!ok)
            FileUtil.showWarning(this, 222, new Object[0]);

        return ok;
    }

    /**
     * Redraws the argument row that the spec links to the current code, if any.
     */
    final void updateLinkedArg()
    {
        if (action != null)
        {
            int code = action.getCode();

            if (ActionSpecs.hasLinkedArg(code))
                setUIFromAction(ActionSpecs.getLinkedArg(code));
        }
    }

    /**
     * Shows the list builder layout for actions that use one. The list itself is hidden while
     * empty, so only the add button shows.
     */
    private void updateListBuilderVisibility()
    {
        int layoutVisibility = View.VISIBLE;

        if (isListBuilderShown())
        {
            // The list is capped at a 55 dp height inside the scroller.
            FileUtil.setMaxHeight(listBuilderView, FileUtil.dpToPx(55));
            listBuilderView.setVisibility(listBuilderView.getCount() > 0 ?
                    View.VISIBLE : View.GONE);
        }
        else
            layoutVisibility = View.GONE;

        listBuilderLayout.setVisibility(layoutVisibility);
    }

    /**
     * Code 551 always uses the list builder. Other codes with a list builder use it only on
     * devices with notification action support.
     */
    private boolean isListBuilderShown()
    {
        boolean show = false;

        if (action != null)
        {
            int code = action.getCode();
            if (code == 551 || (ActionSpecs.hasListBuilder(code) && DeviceInfo.supportsNotificationActions()))
                show = true;
        }

        return show;
    }

    /**
     * Edits read the editing copy of the data. Exe run mode reads the live store.
     */
    @Override
    public final ProfileDataSource getData()
    {
        return (runMode == RunMode.Exe) ?
            DataStore.getInstance(this) : DataStore.getForEditing(this);
    }

    /**
     * A drop on the bin deletes the dragged item. A drop at a list position moves it there. Index
     * -1 outside the bin changes nothing.
     */
    @Override
    public final void onElementDropped(ElementDropType target, int index)
    {
        if (target == ElementDropType.DropBin)
        {
            action.getListHelper().deleteItem(listDragHelper.getDraggedItem());
            reloadListBuilder();
        }
        else if (index != -1)
        {
            action.getListHelper().moveItem(listDragHelper.getDraggedItem(), index);
            reloadListBuilder();
        }
    }

    /**
     * Listens only to fields 3 and 6 (see onCreate). For code 60, rows 4, 5 and 7 depend on those
     * fields.
     */
    @Override
    public void afterTextChanged(Editable t)
    {
        if (action != null && action.getCode() == 60)
        {
            setUIFromAction(4);
            setUIFromAction(5);
            setUIFromAction(7);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Routes child results by request code. Most branches write into row editingArgNo, which was
     * recorded before the child started. launchingActivity is cleared at the end, unless a new
     * child was started here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The extract mode used for contact results of codes 95 and 99.
        int phoneMode = 2;
        // Becomes true only when the TTS install activity is started below. It keeps
        // launchingActivity raised for that child.
        boolean stillLaunching = false;

        // Request 61 commits the action however the child ended.
        if (requestCode == 61)
            commitAction();
        else if (requestCode == 60)
        {
            // The element editor's result is stored back into argument 3 as XML.
            if (resultCode == RESULT_OK && data.hasExtra("el"))
            {
                Bundle elementBundle = data.getBundleExtra("el");
                if (elementBundle == null)
                    TaskerLog.warn(TAG, "no result bundle");
                else
                {
                    SceneElementBase element = SceneElementBase.fromPacked(new PackedData(elementBundle));
                    FileUtil.setEditText(argEdits[3], element.pack(0).toXml(0));
                }
            }
        }
        else if (requestCode == 6)
        {
            if (resultCode == RESULT_OK)
            {
                // The app picker's choice arrives packed under "ssc".
                AppArg selection = new AppArg(new PackedData(data.getBundleExtra("ssc")));

                // The app result goes to an app argument, to the package field of test code 344,
                // or otherwise to an icon argument set from the app.
                if (action.getArgType(editingArgNo) == 2)
                {
                    action.setIntentArg(editingArgNo, selection.getPackageName(), selection.getClassName(), selection.getLabel());
                    // refreshArgDisabled redraws only when the stale flag flipped, so the row is
                    // drawn once either way.
                    if (!refreshArgDisabled(editingArgNo))
                        setUIFromAction(editingArgNo);
                    if (action.getCode() == 18)
                        UsageCounter.showHintOnce(this, 1, 1610, 1);
                }
                else if (action.getCode() == 344 && editingArgNo == 1)
                    FileUtil.setEditText(argEdits[editingArgNo], selection.getPackageName());
                else
                {
                    action.getIconArg(editingArgNo).setApp(selection.getPackageName(), selection.getClassName());
                    refreshIconArg(action, editingArgNo);
                }
            }
        }
        else if (requestCode == 7)
        {
            // A file or directory picker result carries the path in the "path" extra.
            if (resultCode == RESULT_OK)
                setFilePath(data.getExtras().getString("path"), ActionSpecs.getArgType(action.getCode(), editingArgNo));
        }
        else if (requestCode == 59)
            UsageCounter.showHint(this, 622);
        else if (requestCode == 56)
        {
            if (resultCode == RESULT_OK)
                ServiceLocator.showNotice(this, 1328, 1359);
        }
        else if (requestCode == 5)
        {
            // A list item edited in a child ActionEdit (see editListItem) is stored at position
            // editingArgNo, then references are refreshed.
            if (resultCode == RESULT_OK)
            {
                Bundle actionBundle = data.getBundleExtra("actisss");
                if (actionBundle == null)
                    TaskerLog.error(TAG, "oar: null action bundle");
                else
                {
                    TaskAction selected = new TaskAction(new PackedData(actionBundle));
                    // Existing items are ignored unless the list builder is shown and the code
                    // uses one.
                    boolean ignoreExisting = !isListBuilderShown() || !ActionSpecs.hasListBuilder(action.getCode());
                    action.getListHelper().setItemAction(getData(), getPackageManager(), editingArgNo, selected, ignoreExisting);
                    refreshAction();
                }
            }
        }
        else if (requestCode == 3)
        {
            if (resultCode == RESULT_OK)
            {
                // The photo taken for an icon row is at photoFile, which the base class provides.
                action.getIconArg(editingArgNo).setFile(photoFile.getPath());
                setUIFromAction(editingArgNo);
            }
        }
        else if (requestCode == 55)
        {
            if (resultCode == RESULT_OK)
            {
                String uriString = data.getDataString();
                argEdits[editingArgNo].setText(uriString == null ? "" : uriString);
            }
        }
        else if (requestCode != 58 && requestCode != 4)
        {
            // Requests 58 and 4 (icon selection) skip this block and are handled at the end, only
            // on RESULT_OK.
            if (requestCode == 53)
            {
                if (resultCode == RESULT_OK)
                {
                    // A gallery result is turned into a file path through the "_data" column. A
                    // missing intent or path shows an error.
                    String imagePath = null;

                    if (data == null)
                        TaskerLog.warn(TAG, "imageSelectResult: no data intent");
                    else
                        imagePath = FileUtil.queryColumn(getContentResolver(), data.getData(), "_data");

                    if (imagePath == null)
                        FileUtil.showError(this, 698, new Object[0]);
                    else
                    {
                        // The path is both shown and stored in the action, and the linked row is
                        // redrawn.
                        String path = FileUtil.normalisePath(imagePath);
                        argEdits[editingArgNo].setText(path);
                        action.setStringArg(editingArgNo, path);
                        updateLinkedArg();
                    }
                }
            }
            else if (ContactQuery.isRequestCode(requestCode))
            {
                int code = action.getCode();
                // Codes 95 and 99 use phoneMode 2. Codes 41, 250 and 111 use 1, and the rest use
                // 0.
                int extractMode = (code != 95 && code != 99) ?
                    ((code != 41 && code != 41 && code != 250 && code != 111) ? 0 : 1) :
                    phoneMode;

                if (!ContactQuery.handleResult(requestCode, resultCode, data, getContentResolver(),
                            argEdits[editingArgNo], extractMode, true))
                    FileUtil.showWarning(this, 1531, new Object[0]);
            }
            else if (requestCode == 52)
            {
                if (resultCode == RESULT_OK)
                {
                    // The picked ringtone URI becomes its title for the type in argument 0. An
                    // unknown title clears the field.
                    String title = UriHelper.getTitle(this, ActionSpecs.getRingtoneType(getArg(0)),
                            (Uri) data.getExtras().get("android.intent.extra.ringtone.PICKED_URI"));
                    argEdits[editingArgNo].setText(title == null ? "" : title);
                }
            }
            else if (requestCode == 51)
            {
                // Plugin config results always belong to the bundle in argument 0.
                editingArgNo = 0;
                if (resultCode == RESULT_OK)
                {
                    Bundle bundle = BundleUtil2.getResultBundle(data);

                    if (bundle != null)
                    {
                        if (BundleUtil2.isValidBundle(bundle))
                        {
                            // A requested timeout in ms becomes seconds clamped to the spec range.
                            // 45000 becomes 45, and 0 becomes the minimum. It applies only when
                            // the timeout is not a variable and is unset or 0.
                            if (bundle.containsKey("net.ixletro.android.tasker.extras.REQUESTED_TIMEOUT"))
                            {
                                IntArg timeoutArg = action.getIntArg(3);
                                if (!argIsVariable[3] && (!timeoutArg.hasValue() || timeoutArg.getValue() == 0))
                                {
                                    int minTime = ActionSpecs.getMin(action.getCode(), 3);
                                    int maxTime = ActionSpecs.getMax(action.getCode(), 3);
                                    int requested = (Integer) PluginUtil.getExtra(bundle,
                                            "net.ixletro.android.tasker.extras.REQUESTED_TIMEOUT", Integer.class,
                                            "getRequestedTimeout");
                                    int timeout = requested / 1000;
                                    if (timeout < minTime)
                                        timeout = minTime;
                                    else if (timeout > maxTime)
                                        timeout = maxTime;
                                    TaskerLog.debug(TAG,
                                        "timeout req " + requested + "ms min: " + minTime + "s max " + maxTime + "s used: " + timeout + "s");
                                    action.setIntArg(3, timeout);
                                }
                                // The key is removed before the bundle is stored in argument 0.
                                bundle.remove("net.ixletro.android.tasker.extras.REQUESTED_TIMEOUT");
                            }
                            else
                                action.setIntArg(3, 0);

                            // A valid bundle is stored and the plugin initialised, then the whole
                            // editor is redrawn, since the summary and visible rows may change.
                            action.setBundleArg(0, bundle);
                            PluginIds.initPlugin(action, action.getCode(), ActionCategory.Action);
                            setUIFromAction(-1);
                        }
                        else
                            FileUtil.showError(this, 935, new Object[0]);
                    }
                }
                else if (resultCode == RESULT_CANCELED)
                    TaskerLog.debug(TAG, "Cancelled");
                else
                    TaskerLog.debug(TAG, "R: " + resultCode);
            }
            else if (requestCode == 50)
            {
                // The data check counts as passed when the result is 1, or 0 from one particular
                // engine package. Result -2 starts the install activity. Any other code is shown
                // as a toast.
                if (resultCode != 1 && (ttsEnginePackage == null || !ttsEnginePackage.equals("com.svox.classic") || resultCode != 0))
                {
                    if (resultCode == -2)
                    {
                        FileUtil.showInfo(this, 444, new Object[0]);
                        startActivityChecked(new Intent("android.speech.tts.engine.INSTALL_TTS_DATA"), 57);
                        stillLaunching = launchingActivity;
                    }
                    else
                        FileUtil.showToastText(this, ResourceUtil.getString(this, 562, new Object[0]) + ": " + resultCode, new Object[0]);
                }
                else if (data == null)
                    FileUtil.showError(this, 432, new Object[0]);
                else if (data.getExtras() == null)
                    FileUtil.showError(this, 1825, new Object[0]);
                else
                {
                    // Voices come from the available-voices list first, then from the data-file
                    // names, with duplicates dropped.
                    if (data.hasExtra("availableVoices"))
                    {
                        TaskerLog.debug(TAG, "try get voices from EXTRA_AVAILABLE_VOICES");
                        ttsVoices = data.getStringArrayListExtra("availableVoices");
                    }
                    if (FileUtil.isEmpty((Collection)ttsVoices))
                    {
                        TaskerLog.debug(TAG, "no voices so far...");
                        if (data.hasExtra("dataFilesInfo"))
                        {
                            TaskerLog.debug(TAG, "try get voices from EXTRA_VOICE_DATA_FILES_INFO");
                            String[] voiceFiles = data.getStringArrayExtra("dataFilesInfo");
                            if (!FileUtil.isEmptyArray((Object[])voiceFiles))
                            {
                                TaskerLog.debug(TAG, "array empty");
                                ttsVoices = new ArrayList<String>();
                                for (String voiceFile: voiceFiles)
                                {
                                    TaskerLog.debug(TAG, "found file: " + voiceFile);
                                    if (!ttsVoices.contains(voiceFile))
                                        ttsVoices.add(voiceFile);
                                }
                            }
                        }
                    }

                    // Row 1 is redrawn and then the voice picker shown for it. With no voices an
                    // error is shown instead.
                    if (FileUtil.isEmpty((Collection)ttsVoices))
                        FileUtil.showError(this, 1690, new Object[0]);
                    else
                    {
                        setUIFromAction(1);
                        editingArgNo = 1;
                        ListPickerDialog.newInstanceWithTitleRes(this, new TtsVoiceChoiceListener(this), 317)
                            .setItemNames(ttsVoices).show(this);
                    }
                }
            }
        }
        else if (resultCode == RESULT_OK)
        {
            if (action == null)
                TaskerLog.error(TAG, "oar: icon select: no action");
            else if (editingArgNo == -1)
                TaskerLog.error(TAG, "oar: icon select: no editingArgNo");
            else
            {
                // Icon results: request 58 sets or clears the icon argument. Request 4 sets the
                // icon of list item editingArgNo.
                IconArg icon = ImageSelect.iconFromResult(data);
                if (requestCode == 58)
                {
                    if (icon == null)
                        action.getIconArg(editingArgNo).clear();
                    else
                        action.setArg(editingArgNo, icon);
                    setUIFromAction(editingArgNo);
                }
                else
                    action.getListHelper().setItemIcon(getPackageManager(), editingArgNo, (IconSource) icon);
            }
        }

        // Clears the launch flag after every result, unless a child was started in this call.
        launchingActivity = stillLaunching;
    }

    /**
     * Handles clicks. The base class's common clicks come first. Otherwise each of the ten rows is
     * checked for the clicked widget, and editingArgNo is set to that row where a picker or child
     * follows.
     */
    @Override
    public void onClick(View view)
    {
        // When the base class handled the click, only the variables and Java buttons need extra
        // work here.
        if (super.handleCommonClick(view, this.action))
        {
            if (variablesButton.equals(view))
                showVariablesPicker(1886);
            else if (javaButton.equals(view))
                showJavaObjectPicker(1547, -1, false);
        }
        else
        {
            // Views are compared by identity across all ten rows, so a click matches at most one
            // widget.
            for (int argNo = 0; argNo < 10; argNo++)
            {
                if (view == argHelpButtons[argNo])
                {
                    editingArgNo = argNo;
                    if (this.action.getCode() == 664)
                    {
                        // For code 664, argument 1 gives class help and argument 2 gives help for
                        // the method named in it. An empty class gives the general help section.
                        boolean forMethod = (argNo == 2);

                        if (forMethod || argNo == 1)
                        {
                            String className = FileUtil.getText(argEdits[1]);
                            String helpSection;
                            if (className.isEmpty())
                                helpSection = FunctionUtil.getHelpSection(null);
                            else
                            {
                                // An unresolvable class shows a toast and no help opens.
                                String resolvedName = FunctionUtil.resolve(this, className, RefMode.Both, null, null, null, jsOptions, "lookupHelp").name;
                                if (resolvedName == null)
                                {
                                    FileUtil.showToast(this, 1802, new Object[0]);
                                    helpSection = null;
                                }
                                else if (forMethod)
                                {
                                    String methodName = FileUtil.getText(argEdits[argNo]);
                                    // Method names starting with "assign" or "new" have no method
                                    // help.
                                    if (!methodName.startsWith("assign") && !methodName.startsWith("new"))
                                        helpSection = FunctionUtil.getMethodHelp(resolvedName, methodName);
                                    else
                                    {
                                        FileUtil.showToast(this, 1802, new Object[0]);
                                        helpSection = null;
                                    }
                                }
                                else
                                    helpSection = FunctionUtil.getHelpSection(resolvedName);
                            }
                            if (helpSection != null)
                                startActivityChecked(FunctionUtil.helpIntent(helpSection), 57);
                        }
                    }
                }
                else if (view == argActionButtons[argNo])
                {
                    editingArgNo = argNo;
                    // Code 156 validates, copies the UI into the action and runs it at once,
                    // keeping the editor open.
                    if (this.action.getCode() == 156)
                    {
                        if (validateUiValues())
                        {
                            setActionFromUI();
                            ExecuteService.runActions(this,
                                    new TaskAction[]{this.action},
                                    TaskerAppWidgetConfigure.getDefaultPriority(this),
                                    true);
                        }
                    }
                    else if (this.action.getCode() == 664)
                        showJavaObjectPicker(1547, argNo, argNo != 0);
                    else if (this.action.getCode() == 665)
                        showJavaObjectPicker(1547, argNo, false);
                    else if (this.action.getCode() == 39 && argNo == 1)
                        showJavaObjectPicker(1547, argNo, false);
                    else if (this.action.getCode() == 129)
                    {
                        // Code 129 runs the script in this row with the library text from checkbox
                        // 1's text and the flag from checkbox 2. Only one script may run at a
                        // time.
                        String scriptText = FileUtil.getText(argEdits[editingArgNo]);
                        String libraries = FileUtil.getText(argCheckBoxes[1]);
                        boolean checked = argCheckBoxes[2].isChecked();

                        if (jsInterpreter != null)
                            TaskerLog.warn(TAG, "jsi not null");
                        else if (scriptText.length() > 0)
                        {
                            JsRunListener listener = new JsRunListener(this, editingArgNo);
                            // The run button is hidden while the script runs, and stopJsi shows it
                            // again.
                            jsInterpreter = JsInterpreter.runPureScript(this, 50000, null, 10, checked,
                                    scriptText, libraries, new Bundle(), listener);
                            if (jsInterpreter != null)
                                argActionButtons[0].setVisibility(View.INVISIBLE);
                        }
                    }
                    else if (this.action.getCode() == 131)
                    {
                        // Code 131 opens the resolved script file in an external viewer as request
                        // 59. A blank or unresolvable name shows an error.
                        String fileName = FileUtil.getText(argEdits[0]);
                        if (fileName.length() == 0)
                            FileUtil.showError(this, 1716, new Object[0]);
                        else
                        {
                            String path = FileUtil.resolvePath(fileName);
                            if (path == null)
                                FileUtil.showError(this, 1494, new Object[0]);
                            else
                            {
                                File jsFile = new File(path);
                                try
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(jsFile), "text/javascript");
                                    startActivityForResult(intent, 59);
                                }
                                catch (Exception e)
                                {
                                    FileUtil.showToastText(this, "no editor", new Object[0]);
                                }
                            }
                        }
                    }
                    else
                        showDialogFor(this.action.getIconArg(argNo).createDialog(this));
                }
                else if (view == argIcons[argNo])
                {
                    // An app-type row opens the app picker, as request 6. Code 20 sets its info
                    // flags and code 252 passes required packages.
                    if (this.action.getArgType(argNo) == 2)
                    {
                        editingArgNo = argNo;
                        boolean appInfo = (this.action.getCode() == 20);
                        boolean finalTag = (this.action.getCode() == 20);
                        ArrayList requiredPackages = null;
                        if (this.action.getCode() == 252)
                            requiredPackages = AppInfo.getRequiredPackages(getPackageManager());
                        startActivityChecked(AppSelect.createIntent(true, finalTag, false, false, appInfo, true, requiredPackages, null), 6);
                    }
                    else if (this.action.getArgType(argNo) == 1)
                        showSceneChoice(argNo, 1810);
                    else if (this.action.getArgType(argNo) == 4)
                    {
                        editingArgNo = argNo;
                        int code = this.action.getCode();
                        // Icon selection flags start at 4. Codes other than 138 use 36, add 8 when
                        // editing, add 0x80 unless code 188, and add 0x53 unless a listed code.
                        // For example code 188 while editing gives 36|8|0x53 = 127.
                        int allowedFlags = 4;
                        if (code != 138)
                            allowedFlags = 36;
                        if (runMode == RunMode.None && code != 138)
                            allowedFlags |= 8;
                        if (code != 525 && code != 538 && code != 536 && code != 523 && code != 138)
                        {
                            if (code != 188)
                                allowedFlags |= 0x80;
                            allowedFlags |= 0x53;
                        }
                        startActivityChecked(ImageSelect.createIntent(this, allowedFlags), 58);
                    }
                }
                else if (view == argPickerButtons[argNo])
                    onPickerClicked(argNo);
                else if (view == argVarButtons[argNo])
                {
                    // Focus moves to the row's field first, so the picked variable is inserted
                    // there.
                    VariableStore.focusEditText(argEdits[argNo]);
                    String varType = ActionSpecs.getArgType(this.action.getCode(), argNo);
                    // Code 664 and "uvar" arguments offer only local variables, with a toast when
                    // none exist. Other rows offer the general picker.
                    if (this.action.getCode() != 664 && !varType.equals("uvar"))
                        showVariablesPicker(1886);
                    else if (VariableStore.getLocals(this, varContext).isEmpty())
                        FileUtil.showToast(this, 773, new Object[0]);
                    else
                        showVariablesPicker(124);
                }
                else if (view == argPlusButtons[argNo])
                {
                    // Moves the seekbar by the spec step, then calls onProgressChanged as a user
                    // change so the value text and any volume preview follow.
                    argSeekers[argNo].incrementProgressBy(ActionSpecs.getStep(this.action.getCode(), argNo));
                    onProgressChanged(argSeekers[argNo], argSeekers[argNo].getProgress(), true);
                }
                else if (view == argMinusButtons[argNo])
                {
                    argSeekers[argNo].incrementProgressBy(0 - ActionSpecs.getStep(this.action.getCode(), argNo));
                    onProgressChanged(argSeekers[argNo], argSeekers[argNo].getProgress(), true);
                }
                else if (view.equals(argConfigButtons[argNo]))
                {
                    // Config buttons always work on argument 0's bundle for plugins. Otherwise
                    // they open the scene element editor.
                    editingArgNo = 0;
                    if (ActionSpecs.isPlugin(this.action.getCode()))
                    {
                        // The plugin's config intent gets the current bundle and the local
                        // variables. A null intent starts nothing.
                        Intent intent = BundleUtil2.createConditionIntent(this, ActionCategory.Action, this.action.getBundleArg(0),
                                this.action.getCode(), VariableStore.getLocals(this, varContext));
                        if (intent != null)
                            startActivityChecked(intent, 51);
                    }
                    else
                        editSceneElement();
                }
                else if (view == argVarToggleButtons[argNo])
                {
                    // Toggles variable mode, redraws the row in its new mode, then applies the
                    // returned variable name to the action.
                    String varName = toggleVarMode(this.action, argNo);
                    setUIFromAction(argNo);
                    TaskAction current = this.action;
                    isMapZoomArg(argNo);
                    applyVarMode(current, argNo, varName);
                }
                else if (view == argCheckBoxes[argNo])
                {
                    // Codes with a linked argument store the checkbox at once so the linked row
                    // redraws with the new value.
                    int code = this.action.getCode();
                    if (ActionSpecs.getLinkedArg(code) != -1)
                    {
                        this.action.setBoolArg(argNo, argCheckBoxes[argNo].isChecked());
                        updateLinkedArg();
                    }

                    if (code == 47 && argNo == 5 && !argCheckBoxes[argNo].isChecked())
                        UsageCounter.showHintOnce(this, 1, 142, 1);
                    else if (code == 15 && argNo == 4)
                    {
                        this.action.setBoolArg(4, argCheckBoxes[4].isChecked());
                        setUIFromAction(0);
                    }
                    else if (code == 810 && argNo == 1)
                        UsageCounter.showHintOnce(this, 1, 646, 1);
                    else if (code == 598 && argNo == 6)
                        setUIFromAction(7);
                    else if (code == 41 && !FileUtil.hasFeature(getPackageManager(), "sms"))
                        UsageCounter.showHintOnce(this, 1, 1748, 1);
                    else if (((code == 18 && argNo == 1) || (code == 412 && argNo == 3) || (code == 123 && argNo == 2) ||
                            (code == 406 && argNo == 2) || (code == 404 && argNo == 2) || (code == 405 && argNo == 2) ||
                            (code == 400 && argNo == 2) || (code == 409 && argNo == 2) || (code == 408 && argNo == 2)) &&
                            !RootCheck.isRooted(this))
                    {
                        // Listed root-only checkboxes are unchecked with an error on unrooted
                        // devices.
                        argCheckBoxes[argNo].setChecked(false);
                        FileUtil.showError(this, 1388, new Object[0]);
                    }
                }
            }
        }
    }

    /**
     * The action bar is rebuilt and the menu invalidated after a configuration change, and the
     * linked row is redrawn.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        updateLinkedArg();

        getActionBar().hide();
        ActionBarMenus.setupActionBar(this, true);
        getActionBar().show();
        invalidateOptionsMenu();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the view, reads the starting state from savedState, and loads the action in one of
     * three ways: a new action code, a packed action under "aci", or nothing, which opens the
     * action chooser on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class's layout setup must run first, since the findViewById calls and the row
        // arrays depend on it.
        super.initLayout(savedInstanceState, R.layout.actionedit);

        setExtraButton(false, 1753, 1346);

        listDragHelper = new ContextInfo();

        labelEditText = (EditText)findViewById(R.id.label_edittext);
        labelCheckBox = (CheckBox)findViewById(R.id.label_checkbox);
        labelCheckBox.setOnCheckedChangeListener(new LabelCheckListener(this));

        labelLayout = (LinearLayout)findViewById(R.id.label_layout);

        enableLabelRow(true);

        ((TextView)findViewById(R.id.word_label))
            .setText(ResourceUtil.getString(this, 225, new Object[0]) + " ");

        continueOnErrorCheckBox = (CheckBox)findViewById(R.id.continue_on_error_checkbox);
        continueOnErrorLayout = (LinearLayout)findViewById(R.id.continue_on_error_layout);
        FileUtil.setLabelText(this, R.id.continue_on_error_label, 820);

        listBuilderLayout = (LinearLayout)findViewById(R.id.list_builder_layout);
        listBuilderView = (ListView)findViewById(R.id.list_builder);
        // Touches on the list go to ListBuilderTouchListener, which drives the drag helper.
        listBuilderView.setOnTouchListener(new ListBuilderTouchListener(this));
        newButton = (ImageButton)findViewById(R.id.button_new);
        if (newButton != null)
            newButton.setOnClickListener(new NewButtonClickListener(this));

        contentScroller = (MyScrollView)findViewById(R.id.content_scroller);

        setScroller(contentScroller);

        // Creates ten argument rows. Every loop over rows in this class assumes ten.
        createArgRows(10, 90111);

        for (int argNo = 0; argNo < 10; argNo++)
        {
            argHelpButtons[argNo].setOnClickListener(this);
            argPlusButtons[argNo].setOnClickListener(this);
            argMinusButtons[argNo].setOnClickListener(this);
            argVarToggleButtons[argNo].setOnClickListener(this);
            argCheckBoxes[argNo].setOnClickListener(this);
            argActionButtons[argNo].setOnClickListener(this);
            argConfigButtons[argNo].setOnClickListener(this);
        }

        // Only fields 3 and 6 get text watching, for the row visibility of code 60.
        argEdits[3].addTextChangedListener(this);
        argEdits[6].addTextChangedListener(this);

        // On recreation the activity's own saved bundle holds the state. On a fresh start the
        // intent extras do.
        if (savedInstanceState == null)
            savedState = getIntent().getExtras();
        else
        {
            savedState = savedInstanceState.getBundle("savedState");
            initialLabel = savedInstanceState.getString("ilabel");

            if (savedInstanceState.containsKey("ttsv"))
                ttsVoices = savedInstanceState.getStringArrayList("ttsv");

            if (savedInstanceState.containsKey("ttse"))
                ttsVoiceIndex = savedInstanceState.getInt("ttse");
        }

        actionIndex = savedState.getInt("actioncode", -1);

        setTitle(ResourceUtil.getString(this, 1439, new Object[0]));

        // runMode comes from the state bundle when present. onSaveInstanceState also writes it to
        // the outer bundle.
        if (savedState.containsKey("raf"))
            runMode = RunMode.valueOf(savedState.getString("raf"));
        labels = savedState.getStringArrayList("lbl");
        numberOfActions = savedState.getInt("noa", numberOfActions);

        if (savedState.containsKey("sc"))
        {
            sceneName = savedState.getString("sc");
            sceneElements = savedState.getStringArrayList("el");
        }

        if (savedState.containsKey("dsn"))
            dataSourceNames = savedState.getStringArrayList("dsn");

        // Option text is parsed once into jsOptions for all pickers and resolves.
        if (savedState.containsKey("jos"))
            jsOptions = FunctionUtil.parseOptions(savedState.getStringArray("jos"));

        Bundle actionBundle = savedState.getBundle("aci");

        int newActionCode = savedState.getInt("actionindex", -1);
        if (newActionCode != -1)
        {
            action = new TaskAction(newActionCode);

            initVariableFlags();
            setUIFromAction(-1);
            refreshListBuilder();
        }
        else if (actionBundle == null)
        {
            // The chooser opens only on a fresh start. After recreation its dialog state is left
            // to the base class.
            if (savedInstanceState == null)
            {
                editingArgNo = -1;
                showActionDialog();
            }
        }
        else
        {
            // The packed action is unpacked, its references refreshed and its variable flags
            // seeded before any row is drawn.
            action = new TaskAction(new PackedData(actionBundle));

            // initialLabel is taken only on a fresh start. On recreation it came from "ilabel".
            if (savedInstanceState == null)
                initialLabel = action.hasLabel() ? action.getLabel() : null;

            refreshAction();
            initVariableFlags();
            setUIFromAction(-1);
            refreshListBuilder();

            int code = action.getCode();

            // Tool actions may show a one-time hint. Code 551 shows its own hint only when the
            // tool hint was not shown.
            boolean noHintShown = ActionSpecs.isTool(code) ?
                !UsageCounter.showHintOnce(this, 1, 170, 1) :
                true;

            if (noHintShown && code == 551)
                UsageCounter.showHintOnce(this, 0, 358, 2);

            initExtras();
        }

        // The drag helper is set up with the list, the add button, the scroll indicators and the
        // scroller, after the action is loaded.
        listDragHelper.setup(listBuilderView,
            newButton,
            false,
            findViewById(R.id.scroll_up_indicator_lb),
            findViewById(R.id.scroll_down_indicator_lb),
            contentScroller,
            this);

        super.setSpinnerListener((AdapterView.OnItemSelectedListener) this, 3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item 8 reselects the action and 7777 opens help. These ids must match
        // onOptionsItemSelected.
        ActionBarMenus.addReselectItem(this, 8, 1033, menu);
        if (action != null && action.getHelpPage() != null)
            ActionBarMenus.addHelpItem(this, 7777, menu);
        return super.addStandardMenuItems(menu, 363, 1230);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (listDragHelper != null)
        {
            listDragHelper.release();
            listDragHelper = null;
        }
        newButton = null;
        // The statics are cleared here, so a later instance starts with no cached engines or
        // voices.
        ttsEngines = null;
        ttsVoices = null;
        camera = null;
        jsInterpreter = null;
        continueOnErrorLayout = null;
        continueOnErrorCheckBox = null;
        labelEditText = null;
        labelLayout = null;
        contentScroller = null;
        listBuilderLayout = null;
        listBuilderView = null;
        sceneElements = null;
        action = null;
        savedState = null;
        labels = null;
    }

    /**
     * Redraws rows that depend on a spinner. The spinner's row is found by identity among the
     * action's arguments, or -1. Most follow-up steps then pick rows by action code.
     */
    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        int code = action.getCode();

        int argNo = 0;
        while (true)
        {
            if (argNo >= action.getArgCount())
            {
                argNo = -1;
                break;
            }
            if (parent.equals(argSpinners[argNo]))
                break;
            argNo++;
        }

        // Changing the element type of code 69 clears the packed element in argument 3.
        if (code == 69 && argNo == 1)
            FileUtil.setEditText(argEdits[3], "");
        else if (ArgVisibility.appliesTo(code) && position == 0)
            setUIFromAction(1);

        // Codes 457 and 192 are handled in the else branch, by their ringtone type in argument 0.
        if (code != 457 && code != 192)
        {
            if (code == 101)
            {
                if (argNo == 0)
                {
                    // Changing camera releases the open one, so the redrawn rows 5 to 9 query the
                    // new camera.
                    releaseCamera();
                    setUIFromAction(6);
                    setUIFromAction(8);
                    setUIFromAction(9);
                    setUIFromAction(7);
                    setUIFromAction(5);
                }
            }
            else if (code == 53)
                setUIFromAction(3);
            else if (code == 185)
                setUIFromAction(1);
            else if (code == 64)
                setUIFromAction(3);
            else if (code == 135)
            {
                setUIFromAction(1);
                setUIFromAction(2);
            }
            else if (code == 47)
            {
                // Code 47 stores the new window type before redrawing rows 2 to 4, then shows a
                // notice when an overlay scene has an overlay issue.
                action.setIntArg(1, getArg(1));
                setUIFromAction(2);
                setUIFromAction(3);
                setUIFromAction(4);
                if (action.getCode() == 47)
                {
                    String name = FileUtil.getText(argEdits[0]);
                    if (ActivityWindowType.values()[getArg(1)] == ActivityWindowType.Overlay)
                    {
                        ProfileDataSource data = getData();
                        if (data.hasScene(name) && data.hasOverlayIssue(name))
                            ServiceLocator.showNotice(this, 1328, 701);
                    }
                }
            }
            else if (code == 119)
            {
                setUIFromAction(1);
                setUIFromAction(4);
                setUIFromAction(3);
            }
            else if (code == 999)
            {
                // Changing the light resets argument 1 to 0 before its row is redrawn.
                action.setIntArg(1, 0);
                setUIFromAction(1);
            }
            else if (code == 552)
            {
                // Code 552 stores the position in argument 1 and redraws the linked row.
                action.setIntArg(1, position);
                updateLinkedArg();
            }
            else if (code == 133 && argNo == 0)
            {
                action.setIntArg(0, position);
                setUIFromAction(2);
                setUIFromAction(1);
            }
            else if (code == 559)
            {
                if (position != 3)
                    UsageCounter.showHintOnce(this, 1, 206, 1);
            }
            else if (code == 444 || code == 442)
                setUIFromAction(1);
            else if (ArgVisibility.appliesTo(code))
                setUIFromAction(1);
            else if (code == 643 && position == 0)
                setUIFromAction(1);
        }
        else if (argNo == 0)
        {
            // A ringtone name that does not exist for the new type is cleared, and its row
            // redrawn.
            String ringtone = FileUtil.getText(argEdits[1]);
            if (ringtone.length() > 0 && UriHelper.getUri(this, ActionSpecs.getRingtoneType(position), ringtone) == null)
            {
                action.setStringArg(1, "");
                setUIFromAction(1);
            }

            if (code == 192)
            {
                // Code 192 moves the stream spinner to match the ringtone type: type 4 selects
                // stream position 4, 2 selects 5, and 1 selects 2.
                int ringtoneType = ActionSpecs.getRingtoneType(position);
                int streamIndex = -1;
                if (ringtoneType == 4)
                    streamIndex = 4;
                else if (ringtoneType == 2)
                    streamIndex = 5;
                else if (ringtoneType == 1)
                    streamIndex = 2;
                else
                    TaskerLog.error(TAG, "unexpected ringtone type " + ringtoneType);

                if (streamIndex != -1)
                    argSpinners[2].setSelection(streamIndex, true);
            }
        }
    }

    /**
     * Back validates and finishes. If validation fails the key is consumed, so the activity stays
     * open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return (keyCode == KeyEvent.KEYCODE_BACK && !validateAndFinish()) ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Item 6 leaves without returning a result. When running at once it also resets the
            // execution service.
            case 6:
                if (runMode != RunMode.None)
                {
                    finishAndExecute();
                    break;
                }
                finish();
                break;
            case 8:
                editingArgNo = -1;
                showActionDialog();
                break;
            // Help opens only when the action has a help page. Code 915 has its own page.
            case 7777:
                if (action.getHelpPage() != null)
                {
                    launchingActivity = true;
                    if (action.getCode() == 915)
                    {
                        HTMLView.show(this, "cpu.html", -1, HtmlMode.Inform);
                        break;
                    }
                    HTMLView.show(this, helpPath("ah", action.getHelpPage()), -1, HtmlMode.Inform);
                }
                break;
            // The home button saves the same way as back.
            case android.R.id.home:
                validateAndFinish();
                break;
            default:
                handled = handleMenuItem(item, "help/ah_index.html", "activity_actionedit.html");
                break;
        }

        return handled;
    }

    /**
     * Leaving the screen releases the camera, stops any script and restores a previewed volume.
     */
    @Override
    protected void onPause()
    {
        TaskerLog.debug(TAG, "onpause");
        super.onPause();

        releaseCamera();

        if (jsInterpreter != null)
            stopJsi();

        if (action != null)
            saveRestoreStreamVolume(false, action.getCode());

        // An immediate-run edit finishes when the user left it or it is finishing, unless a child
        // activity was started.
        if (runMode != RunMode.None && !launchingActivity && (finishOnLeave || isFinishing()))
            finishAndExecute();
    }

    /**
     * Updates a seekbar's value text for user changes, and for calls that pass true, then previews
     * volume for stream actions. Only the first row whose seekbar is bar is handled.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
    {
        if (fromUser)
        {
            bar.requestFocus();

            if (argSeekers == null)
                TaskerLog.error(TAG, "onProgressChanged: null seekers");
            else if (argValueTexts == null)
                TaskerLog.error(TAG, "onProgressChanged: null seekers");
            else if (action == null)
                TaskerLog.error(TAG, "onProgressChanged: null action");
            else
            {
                for (int argNo = 0; argNo < action.getArgCount(); argNo++)
                {
                    if (argSeekers[argNo] == null)
                        TaskerLog.error(TAG, "onProgressChanged: null seeker index " + argNo);
                    else if (argValueTexts[argNo] == null)
                        TaskerLog.error(TAG, "onProgressChanged: null text view index " + argNo);
                    else if (bar.equals(argSeekers[argNo]))
                    {
                        int code = action.getCode();
                        String suffix = ActionSpecs.getSuffix(code, argNo);
                        int value = bar.getProgress();
                        int offset;
                        // The zoom seekbar is shifted by 1. Others are shifted by the spec
                        // minimum, unless it is Integer.MIN_VALUE.
                        if (isMapZoomArg(argNo))
                            offset = 1;
                        else
                            offset = ActionSpecs.getMin(code, argNo);
                        if (offset > Integer.MIN_VALUE)
                            value += offset;

                        boolean isSecondSize = (argNo == 2);

                        String text;
                        // With a linked argument, progress+offset 600 shows a text label instead
                        // of a number. Plugins label 0 and the maximum the same way.
                        if (ActionSpecs.getLinkedArg(code) != -1 && progress + offset == 600)
                            text = ResourceUtil.getString(this, 779, new Object[0]);
                        else if (ActionSpecs.isPlugin(code))
                        {
                            // For plugins progress 0 gets its own label, and progress+offset equal
                            // to the maximum gets the same label as 600.
                            if (progress == 0)
                                text = ResourceUtil.getString(this, 362, new Object[0]);
                            else if (progress + offset == ActionSpecs.getMax(code, argNo))
                                text = ResourceUtil.getString(this, 779, new Object[0]);
                            else
                                text = Integer.toString(value);
                        }
                        else if (code == 47 && (argNo == 3 || isSecondSize))
                            text = ResourceUtil.getString(this,
                                    value == 100 ? 20
                                    : value == 0 ? (isSecondSize ? 526 : 457)
                                    : value == 200 ? (isSecondSize ? 1011 : 1210)
                                    : value < 100 ? (isSecondSize ? 526 : 657) : (isSecondSize ? 1011 : 956), new Object[0]);
                        else
                            text = Integer.toString(value);

                        // The suffix is added to every form of the text.
                        argValueTexts[argNo].setText(suffix != null ? text + suffix : text);

                        int streamId = ActionSpecs.getStream(code);
                        if (streamId != -1)
                        {
                            AudioManager manager = (AudioManager)ServiceLocator.getService(this, Context.AUDIO_SERVICE, TAG, "opc");
                            if (manager != null)
                            {
                                // play the new volume, restored on pause
                                saveRestoreStreamVolume(true, code);
                                // The level is saved once before the first preview, then set with
                                // a sound. onPause or switching actions restores it.
                                FileUtil.prepareStreamChange(this, streamId);
                                manager.setStreamVolume(streamId, value, AudioManager.FLAG_PLAY_SOUND);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Saves state for recreation. The UI is copied into the action first, so unsaved edits are
     * packed into savedState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        TaskerLog.debug(TAG, "OSIS");

        // With no action yet, savedState holds no "aci", so recreation reopens the chooser only if
        // the state says so.
        if (action != null)
        {
            setActionFromUI();
            savedState.putBundle("aci", action.pack(0).toBundle());
        }

        // The index is written back under "actioncode", the same key onCreate reads it from.
        savedState.putInt("actioncode", actionIndex);
        if (sceneName != null)
        {
            outState.putString("sc", sceneName);
            outState.putStringArrayList("el", sceneElements);
        }
        if (dataSourceNames != null)
            outState.putStringArrayList("dsn", dataSourceNames);
        outState.putString("raf", runMode.toString());
        outState.putBundle("savedState", savedState);
        // The TTS voice state is saved too, since onActivityResult's voice picker may still be
        // open.
        outState.putStringArrayList("ttsv", ttsVoices);
        outState.putString("ilabel", initialLabel);
        outState.putInt("ttse", ttsVoiceIndex);
    }

    /**
     * Removes focus from an argument field being edited as soon as a seekbar drag starts.
     */
    @Override
    public void onStartTrackingTouch(SeekBar sb)
    {
        View viewToCheck = getFocusedArgView(action);
        if (isEditing(viewToCheck))
            viewToCheck.clearFocus();
    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Leaving by user action while running at once, without a launched child, makes onPause finish
     * the edit.
     */
    @Override
    public void onUserLeaveHint()
    {
        super.onUserLeaveHint();

        if (runMode != RunMode.None && !launchingActivity)
            finishOnLeave = true;
    }
}
