/*
 * When the name popup closes, clones the scene under the entered name into the current project and
 * opens the copy for editing. A cancel or an empty name creates nothing, and a name already in use
 * shows an error. The selection is cleared in every case.
 */
package net.ixletro.android.tasker;

import android.text.TextUtils;
import android.widget.PopupWindow;

final class SceneDismissListener implements PopupWindow.OnDismissListener
{
    final Main activity;
    final NameInputPopup nameInput;
    final Scene scene;

    SceneDismissListener(final Main activity, final NameInputPopup nameInput, final Scene scene)
    {
        this.activity = activity;
        this.nameInput = nameInput;
        this.scene = scene;
    }

    @Override
    public final void onDismiss()
    {
        if (!nameInput.isCancelled())
        {
            final String name = nameInput.getText();
            if (!TextUtils.isEmpty(name))
                if (activity.dataStore.hasScene(name))
                    FileUtil.showError(activity, 1354, new Object[] { name });
                else
                {
                    // The copy is renamed and its tasks are cloned through the data store before
                    // it is added to the project of the current page.
                    final Scene copy = scene.deepCopy();
                    copy.setName(name);
                    copy.cloneTasksFrom(activity.dataStore);

                    activity.dataStore.addSceneToProject(copy, activity.currentPageIndex());
                    activity.onEntitiesChanged(new EntityType[] { EntityType.Scene });
                    activity.editScene(copy.getName());
                }
        }
        activity.clearSelection();
    }
}
