/*
 * Dialog fragment for two task properties: a stay-awake flag and a collision action index. The
 * current values live in the fragment's arguments under "s" and "c". newInstance seeds them, the
 * checkbox and spinner listeners update them during editing, and onCreateDialog reads them to set
 * up the views. OK reports the values to the handler as a code-0 message and Cancel as code 1.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

public final class TaskPropertiesDialog extends BaseDialog {

    /**
     * Parallel arrays of equal length: HelpClickListener matches the clicked button in the first
     * array and uses the same index in the other two.
     */
    int[] helpButtonIds = {R.id.stay_awake_help, R.id.collision_help};
    int[] helpLabelIds = {R.string.stay_awake_label, R.string.collision_label};
    int[] helpTextIds = {180, 1245};

    /**
     * A public no-argument constructor lets the framework re-create the fragment, after which its
     * state comes from the arguments bundle.
     */
    @SuppressWarnings({"unused"})
    public TaskPropertiesDialog() {
    }

    private TaskPropertiesDialog(Handler handler) {
        super(handler);
    }

    public static TaskPropertiesDialog newInstance(Context context, Handler handler, int collisionAction, boolean stayAwake) {
        TaskPropertiesDialog dialog = new TaskPropertiesDialog(handler);
        Bundle arguments = new Bundle();
        arguments.putInt("c", collisionAction);
        arguments.putBoolean("s", stayAwake);
        dialog.setArguments(arguments);
        return dialog;
    }

    public final void show(Activity activity) {
        showFragment(activity, "taskproperties");
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        prepareDialog();

        final Bundle arguments = getArguments();
        final Activity activity = getActivity();
        final View view = LayoutInflater.from(activity).inflate(R.layout.taskproperties, null);

        initViews(view);

        CheckBox stayAwake = view.findViewById(R.id.stay_awake_checkbox);

        stayAwake.setOnClickListener(new StayAwakeClickListener(TaskPropertiesDialog.this, stayAwake, activity));
        // setChecked does not fire the click listener, so restoring the value does not record a
        // usage count.
        stayAwake.setChecked(arguments.getBoolean("s"));

        for (int i = 0; i < helpButtonIds.length; i++)
            ((ImageButton) view.findViewById(helpButtonIds[i])).setOnClickListener(new HelpClickListener(TaskPropertiesDialog.this, activity));

        Spinner collisionSpinner = view.findViewById(R.id.collision_spinner);
        SpinnerAdapter collisionAdapter = FileUtil.createSpinnerAdapter(activity, 83);
        collisionSpinner.setAdapter(collisionAdapter);
        // The selection is restored without animation before the listener is attached; any later
        // callback for this position writes the same value back to "c".
        collisionSpinner.setSelection(arguments.getInt("c"), false);
        collisionSpinner.setOnItemSelectedListener(new CollisionSelectListener(TaskPropertiesDialog.this));

        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(ResourceUtil.getString(activity, 152));
        adb.setView(view);

        // The OK listener reads the spinner and checkbox directly rather than the arguments; both
        // hold the same values after edits.
        adb.setPositiveButton(ResourceUtil.getString(activity, R.string.button_label_ok), new PositiveButtonListener(TaskPropertiesDialog.this, collisionSpinner, stayAwake));
        adb.setNegativeButton(ResourceUtil.getString(activity, R.string.button_label_cancel), new NegativeButtonListener(TaskPropertiesDialog.this));
        adb.setView(view);

        return adb.create();
    }
}
