/*
 * When the name popup closes, copies the task under the entered name into the current project and
 * opens the copy for editing. A cancel or an empty name creates nothing, and a name already in use
 * shows an error. The selection is cleared in every case.
 */
package net.ixletro.android.tasker;

import android.text.TextUtils;
import android.widget.PopupWindow;

final class TaskDismissListener implements PopupWindow.OnDismissListener
{
    final Main activity;
    final NameInputPopup nameInput;
    final Task task;

    TaskDismissListener(final Main activity, final NameInputPopup nameInput, final Task task)
    {
        this.activity = activity;
        this.nameInput = nameInput;
        this.task = task;
    }

    @Override
    public final void onDismiss()
    {
        if (!nameInput.isCancelled())
        {
            final String name = nameInput.getText();
            if (!TextUtils.isEmpty(name))
                if (activity.dataStore.hasTaskName(name))
                    FileUtil.showError(activity, 1660, new Object[0]);
                else
                {
                    final Task copy = task.copyTask();
                    // The id is set to -1 before the copy is added; editTask then receives
                    // whatever id the copy holds after addTaskToProject.
                    copy.setTaskId(-1);
                    copy.setName(name);
                    activity.dataStore.addTaskToProject(copy, activity.currentPageIndex());
                    activity.onEntitiesChanged(new EntityType[] { EntityType.Task });
                    activity.editTask(copy.getTaskId());
                }
        }
        activity.clearSelection();
    }
}
