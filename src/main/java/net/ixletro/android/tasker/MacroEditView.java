package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The action list of one task, a row per action. A click edits the action in ActionEdit, a long
 * click selects it and opens the host's action menu; while the task runs, the running action and
 * the next one are marked.
 */
public class MacroEditView extends LinearLayout implements AdapterView.OnItemLongClickListener, View.OnClickListener {

    // request code of the ActionEdit this view starts
    static final int REQUEST_EDIT_ACTION = 12;

    private static final int COLOUR_CURRENT = Color.rgb(0, 110, 0);
    private static final int COLOUR_NEXT = Color.rgb(110, 90, 0);
    private static final int COLOUR_DISABLED = Color.GRAY;

    private Activity activity;
    private MacroEditCallbacksApi callbacks;
    private Task task;
    private int taskId = -1;
    private String sceneName;
    private List sceneElements;
    // the variables the task's event sets, offered in ActionEdit's variable picker
    private List relevantVariableNames;
    private final ListView listView;
    private final TextView emptyView;
    // adds an action, for hosts without an add button of their own (init flag 2)
    private final ImageButton addButton;
    private final ArrayList rows = new ArrayList();
    private ArrayAdapter adapter;
    private int currentAction = -1;
    private int nextAction = -1;
    private boolean running;
    int selected = -1;

    public MacroEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        emptyView = new TextView(context);
        addView(emptyView);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        listView.setOnItemClickListener(new MacroEditViewItemClickListener(this));
        listView.setOnItemLongClickListener(this);
        addButton = new ImageButton(context);
        addButton.setImageResource(android.R.drawable.ic_input_add);
        addButton.setContentDescription(context.getString(R.string.add));
        addButton.setOnClickListener(this);
        addView(addButton);
    }

    public final void init(Activity activity, MacroEditCallbacksApi callbacks, int emptyTextId, int flags) {
        this.activity = activity;
        this.callbacks = callbacks;
        emptyView.setText(ResourceUtil.getString(activity, emptyTextId));
        addButton.setVisibility((flags & 2) != 0 ? View.VISIBLE : View.GONE);
        adapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                int colour = Color.TRANSPARENT;
                if (position == currentAction)
                    colour = COLOUR_CURRENT;
                else if (position == nextAction)
                    colour = COLOUR_NEXT;
                row.setBackgroundColor(colour);
                row.setTextColor(task.getAction(position).isEnabled() ? Color.WHITE : COLOUR_DISABLED);
                return row;
            }
        };
        listView.setAdapter(adapter);
    }

    public final void setRelevantVariableNames(List names) {
        relevantVariableNames = names;
    }

    public final void setEditingSceneData(String sceneName, List sceneElements) {
        this.sceneName = sceneName;
        this.sceneElements = sceneElements;
    }

    // no task but an id: a copy of the stored task of that id is edited
    public final void setTask(Task task, int taskId) {
        if (task == null && taskId != -1)
            task = DataStore.getForEditing(activity).getTask(taskId).copyTask();
        this.task = task;
        this.taskId = taskId;
        selected = -1;
        refreshList();
    }

    public final Task getTask() {
        return task;
    }

    public final int getTaskId() {
        return taskId;
    }

    // the task goes into the data store, and into the project at projectIndex if there is one
    public final void commitTask(int projectIndex) {
        DataStore store = DataStore.getForEditing(activity);
        store.addTaskToProject(task, projectIndex);
        store.touchEntity(task);
        store.save(activity);
        taskId = task.getTaskId();
    }

    // the editor may not be left while its task runs; an unnamed task is kept by the caller
    public final boolean checkCanLeave(boolean unnamed) {
        return task == null || !running;
    }

    public final void release() {
        listView.setAdapter(null);
        activity = null;
        callbacks = null;
        task = null;
    }

    public final void refreshList() {
        rows.clear();
        if (task != null)
            for (int i = 0; i < task.getActionCount(); i++)
                rows.add((i + 1) + ". " + task.getAction(i).getName());
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public final void setCurrentAction(int index) {
        currentAction = index;
    }

    public final void setNextAction(int index) {
        nextAction = index;
    }

    // called from the run's thread too: the list is redrawn through MacroEdit's handler
    public final void setRunning(boolean running) {
        this.running = running;
    }

    // the finished action is no longer marked as running
    public final void removeAction(int index) {
        if (currentAction == index)
            currentAction = -1;
        refreshList();
    }

    // index -1 adds a new action at the end, picked in ActionEdit's own action list
    public final void onAction(int index, boolean longClick) {
        if (task == null || running)
            return;
        selected = index;
        if (longClick) {
            if (activity instanceof MacroEdit && ((MacroEdit) activity).isLongClickAllowed())
                ((MacroEdit) activity).showAppMenu(MacroEdit.MENU_ACTION);
            return;
        }
        ArrayList labels = new ArrayList();
        for (int i = 0; i < task.getActionCount(); i++)
            if (task.getAction(i).hasLabel())
                labels.add(task.getAction(i).getLabel());
        Intent intent = new Intent(activity, ActionEdit.class);
        intent.putExtra("noa", task.getActionCount());
        intent.putStringArrayListExtra("lbl", labels);
        if (index == -1)
            intent.putExtra("actioncode", task.getActionCount());
        else {
            intent.putExtra("actioncode", index);
            intent.putExtra("aci", task.getAction(index).pack(0).toBundle());
        }
        if (relevantVariableNames != null)
            intent.putStringArrayListExtra("rvn", new ArrayList(relevantVariableNames));
        if (sceneName != null) {
            intent.putExtra("sc", sceneName);
            intent.putStringArrayListExtra("el", new ArrayList(sceneElements));
        }
        activity.startActivityForResult(intent, REQUEST_EDIT_ACTION);
    }

    @Override
    public final void onClick(View view) {
        onAction(-1, false);
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        onAction((int) id, true);
        return true;
    }

    public static boolean handlesRequest(int requestCode) {
        return requestCode == REQUEST_EDIT_ACTION;
    }

    // the edited action replaces the one at its index, or is added when the index is past the end
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || task == null)
            return;
        Bundle actionBundle = data.getBundleExtra("actisss");
        if (actionBundle == null)
            return;
        TaskAction action = new TaskAction(new PackedData(actionBundle));
        int index = data.getIntExtra("actionindex", -1);
        if (index >= 0 && index < task.getActionCount())
            task.setAction(index, action);
        else
            task.addAction(action);
        changed();
    }

    // the menu of the selected action: move up, move down, delete, disable or enable
    public final void onActionMenu(int choice) {
        if (task == null || selected < 0 || selected >= task.getActionCount())
            return;
        if (choice == 0 && selected > 0)
            task.moveAction(selected, --selected);
        else if (choice == 1 && selected < task.getActionCount() - 1)
            task.moveAction(selected, ++selected);
        else if (choice == 2) {
            task.removeAction(selected);
            selected = -1;
        } else if (choice == 3) {
            TaskAction action = task.getAction(selected);
            action.setEnabled(!action.isEnabled());
            refreshList();
            callbacks.onToggle();
            return;
        }
        changed();
    }

    private void changed() {
        refreshList();
        if (callbacks != null)
            callbacks.onRefresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        listView.setEnabled(enabled);
    }
}
