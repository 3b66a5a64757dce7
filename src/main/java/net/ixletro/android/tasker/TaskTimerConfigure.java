/*
 * Filters the data store's task names down to those whose task has a timer, lists them, and on a
 * tap opens TimerDialog on that task's timer while a progress view shows. saveTask then writes the
 * editing data store, sets RESULT_OK and restarts timer ticking; hideProgress hides the progress
 * view again.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Configures a task timer: the user picks a task that has a timer and sets its time in TimerDialog,
 * whose result TaskTimerConfigureHandler starts, stores with the task and closes the screen; the
 * timer then ticks.
 */
public class TaskTimerConfigure extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * The last tapped task; saveTask puts its name in the warning, so a tap must have set it
	 * before saveTask runs.
	 */
	Task task = null;
	private final TaskTimerConfigureHandler handler = new TaskTimerConfigureHandler(this);
	private View progress;
	private List taskNames;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.task_timer_configure);
		progress = findViewById(R.id.timer_progress);
		ListView list = (ListView) findViewById(R.id.timer_tasks);
		DataStore data = DataStore.getForEditing(this);
		// Only names of tasks with a timer are kept, so a list position indexes this list, not the
		// store's full name list.
		taskNames = new ArrayList();
		List names = data.getTaskNames();
		for (int i = 0; i < names.size(); i++)
			if (data.getTaskByName((String) names.get(i)).hasTimer())
				taskNames.add(names.get(i));
		list.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, taskNames));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The task is looked up again by name on each tap, so it reflects the store as it is at
		// that moment.
		task = DataStore.getForEditing(this).getTaskByName((String) taskNames.get(position));
		progress.setVisibility(View.VISIBLE);
		new TimerDialog(this, handler, task.getTimer()).show();
	}

	final void hideProgress() {
		progress.setVisibility(View.GONE);
	}

	final void saveTask() {
		if (!DataStore.getForEditing(this).save(this))
			TaskerLog.logWarn("TaskTimerConfigure", "could not save task " + task.getName());
		setResult(RESULT_OK);
		// Runs even when the save failed, so the new timer is ticked and the widgets are redrawn
		// at once.
		TaskerAppWidgetConfigure.tickTimers(this);
	}
}
