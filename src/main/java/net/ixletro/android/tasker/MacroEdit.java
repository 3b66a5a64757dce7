/*
 * Keeps its own copy of the task in the MacroEditView and writes it back in finish, however the
 * editor closes. Pressing run records the task's current actions and asks ExecuteService to run
 * it. runListener is registered with the service once the binding connects. Methods such as
 * updateButtons, updateRunButton(true) and onInconsistency post their view work to the UI thread,
 * so they can be called from other threads. While exeId is set, the run button stops the run and
 * long clicks are refused. A saved instance state takes precedence over the stored task, so edits
 * survive recreation.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The task editor: a copy of the stored task with id extra "tid" in its MacroEditView, an add
 * button, a run button that sends the task to ExecuteService and follows its run (bound to the
 * service while open, its MacroEditTaskListener told of each run; a second press stops the run),
 * and the task properties. The copy is saved back to the data store when the editor closes.
 */
public class MacroEdit extends Activity implements View.OnClickListener, Handler.Callback, ServiceConnection {

    /**
     * Codes for showAppMenu and onChoose: MENU_TASK offers the task properties, and MENU_ACTION
     * offers the four action commands.
     */
    static final int MENU_TASK = 0;
    static final int MENU_ACTION = 1;

    MacroEditView task;
    /**
     * Set only while a run is being followed; isRunning, the run button's stop behaviour and the
     * long-click check all depend on it.
     */
    Integer exeId = null;
    ImageButton runButton;
    ImageButton secondaryButton;
    /**
     * The actions recorded when the run started; resetRun clears it, and while it is null
     * listIndexOf answers -1.
     */
    List actionList;

    private TextView flashView;
    private Handler handler;
    private Handler propertiesHandler;
    /**
     * Set when a run is requested and cleared by resetRun.
     */
    private boolean awaitingTask = false;
    private String flashText;
    private ExecuteService service;
    private final ExecutionListener runListener = new MacroEditTaskListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.macroedit);

        handler = new MacroEditHandler(this);
        // A separate main-looper handler with this activity as its callback, so the properties
        // dialog's messages arrive in handleMessage.
        propertiesHandler = new Handler(Looper.getMainLooper(), this);

        task = (MacroEditView) findViewById(R.id.task_edit_view);
        runButton = (ImageButton) findViewById(R.id.run_button);
        secondaryButton = (ImageButton) findViewById(R.id.add_action_button);
        flashView = (TextView) findViewById(R.id.flash_text);

        runButton.setOnClickListener(this);
        runButton.setOnLongClickListener(new MacroEditLongClickZero(this));
        secondaryButton.setOnClickListener(this);
        secondaryButton.setOnLongClickListener(new MacroEditLongClickOne(this));

        task.init(this, new MacroEditCallbacks(this), R.string.no_actions, 0);

        int taskId = getIntent().getIntExtra("tid", -1);
        Task edited;
        // A saved copy wins over the store; the same copy is written out again in
        // onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("task"))
            edited = new Task(new PackedData(savedInstanceState.getBundle("task")));
        else {
            Task stored = DataStore.getForEditing(this).getTask(taskId);
            // An unknown id, including the default -1 when the extra is missing, starts a new
            // task; otherwise a copy is edited, so the stored task changes only when the copy is
            // committed.
            edited = stored == null ? DataStore.newTask() : stored.copyTask();
        }
        task.setTask(edited, taskId);
        refresh();
        // Binding lets runListener be attached in onServiceConnected; until then service is null
        // and stop presses do nothing.
        bindService(new Intent(this, ExecuteService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before unbinding so the service stops calling into a destroyed
        // activity.
        if (service != null)
            service.removeListener(runListener);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Only a local binder is accepted; any other binder leaves service null.
        if (binder instanceof MyService.LocalBinder) {
            service = (ExecuteService) ((MyService.LocalBinder) binder).getService();
            service.addListener(runListener);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("task", task.getTask().toBundle(0).toBundle());
    }

    @Override
    public void onBackPressed() {
        if (task.checkCanLeave(!task.getTask().isNamed()))
            finish();
    }

    @Override
    public void finish() {
        // Every path through finish commits the edited copy, not only the back button.
        task.commitTask(-1);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for requests the view started are passed on to it; all others end here.
        if (MacroEditView.handlesRequest(requestCode))
            task.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Checked in order: add an action, then run when idle, then stop when running and bound. A
        // run press while running but unbound does nothing.
        if (view == secondaryButton)
            task.onAction(-1, false);
        else if (view == runButton && !isRunning())
            runTask();
        else if (view == runButton && service != null)
            service.stopTask(task.getTask().getId(), true, true);
    }

    // the run follows the task's actions as they are now
    private void runTask() {
        Task toRun = task.getTask();
        // A task with no actions is not run, and awaitingTask stays false.
        if (toRun.getActionCount() == 0)
            return;
        actionList = new ArrayList();
        for (int i = 0; i < toRun.getActionCount(); i++)
            actionList.add(toRun.getAction(i));
        // Marks the run as requested before handing it to the service; resetRun clears the mark.
        awaitingTask = true;
        ExecuteService.runTaskWithList(this, toRun, null, null, true);
    }

    final void updateButtons(Boolean enableRun, Boolean enableSecondaryButton, boolean redrawList, String reason) {
        TaskerLog.logInfo("MacroEdit", "updateButtons: " + reason);
        runOnUiThread(new MacroEditEnableRunnable(this, enableRun, enableSecondaryButton));
        // Only a redraw request posts message 0; button changes always go through runOnUiThread.
        if (redrawList)
            handler.sendEmptyMessage(0);
    }

    // list marks and the flash line are redrawn here, on the UI thread
    final void onHandlerMessage() {
        task.refreshList();
        flashView.setText(flashText);
        flashView.setVisibility(flashText == null ? View.GONE : View.VISIBLE);
    }

    final void updateRunButton(boolean fromOtherThread) {
        // From another thread the runnable is posted; on the UI thread it runs at once.
        if (fromOtherThread)
            runOnUiThread(new MacroEditRunButtonRunnable(this));
        else
            new MacroEditRunButtonRunnable(this).run();
    }

    final boolean isCurrentExe(int id) {
        return exeId != null && exeId.intValue() == id;
    }

    final boolean isRunning() {
        return exeId != null;
    }

    final boolean isAwaitingTask() {
        return awaitingTask;
    }

    // a task queued blocked (Task bit 4) or cancelled (Task bit 2) does not run, so is not followed
    final boolean willRun(int taskFlags) {
        // 0x14 tests both bits together: flags 0x04, 0x10 or 0x14 give false, while 0x01 gives
        // true.
        return (taskFlags & 0x14) == 0;
    }

    final void resetRun() {
        awaitingTask = false;
        actionList = null;
    }

    final int listIndexOf(int actionNo, int actionCode) {
        // Once actions have been recorded, the action number itself is the list index; with
        // nothing recorded, or a negative number, the answer is -1.
        return (actionList == null || actionNo < 0) ? -1 : actionNo;
    }

    final boolean isLongClickAllowed() {
        return !isRunning();
    }

    final void enableWidgets(boolean enabled) {
        task.setEnabled(enabled);
        secondaryButton.setEnabled(enabled);
    }

    final void updateState() {
        Task t = task.getTask();
        // An unnamed task shows the anonymous title.
        setTitle(t.isNamed() ? t.getName() : ResourceUtil.getString(this, R.string.anonymous_task));
        task.refreshList();
    }

    final void refresh() {
        updateState();
        updateRunButton(false);
    }

    final void updateFlash(String text) {
        flashText = text;
        // The text is stored first so the redraw, which runs later on the UI thread, shows it; a
        // null text hides the line.
        handler.sendEmptyMessage(0);
    }

    final void onInconsistency(String message) {
        TaskerLog.logError("MacroEdit", "inconsistency: " + message);
        // Logged at once, then shown from the UI thread.
        runOnUiThread(new MacroEditRefreshRunnable(this, message));
    }

    final void showInconsistency(String message) {
        updateFlash(message);
    }

    final void showAppMenu(int code) {
        String[] items;
        if (code == MENU_TASK)
            items = new String[] { ResourceUtil.getString(this, R.string.task_properties) };
        else
            items = new String[] {
                    ResourceUtil.getString(this, R.string.move_up),
                    ResourceUtil.getString(this, R.string.move_down),
                    ResourceUtil.getString(this, R.string.button_label_delete),
                    ResourceUtil.getString(this, R.string.toggle_enabled) };
        ChoiceDialog dialog = new ChoiceDialog(this, null, items);
        // The listener carries the menu code so onChoose can tell which menu a selection came
        // from.
        dialog.setListener(new MacroEditChoiceListener(this, code, dialog)).show();
    }

    final void onChoose(int code, int selection) {
        // For the task menu any selection opens the properties, since that menu has a single
        // entry.
        if (code == MENU_ACTION)
            task.onActionMenu(selection);
        else {
            Task t = task.getTask();
            // The dialog reports back through propertiesHandler, so its OK lands in handleMessage.
            TaskPropertiesDialog.newInstance(this, propertiesHandler, t.getRetryCount(), t.isStayAwake()).show(this);
        }
    }

    // the properties dialog's OK (what 0) carries the collision action "c" and stay awake "s"
    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 0) {
            Task t = task.getTask();
            t.setRetryCount(message.getData().getInt("c"));
            t.setStayAwake(message.getData().getBoolean("s"));
        }
        // Every message counts as handled, including those other than 0.
        return true;
    }
}
