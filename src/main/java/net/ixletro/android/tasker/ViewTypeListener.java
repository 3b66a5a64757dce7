/*
 * Applies the chosen sort to the current page of the current tab. The choice index picks a value
 * from that type's sort enum by ordinal; the value is saved to the project and then applied to the
 * visible list.
 */
package net.ixletro.android.tasker;

final class ViewTypeListener implements ChoiceListener
{
    final Main activity;

    ViewTypeListener(final Main activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onChoice(final AnchoredPopup anchoredPopup)
    {
        if (!anchoredPopup.isCancelled())
        {
            final int choice = anchoredPopup.getChoice();
            final int pi = activity.currentPageIndex();
            // Current types other than Profile, Task and Scene change nothing.
            switch (activity.currentType)
            {
                case Profile:
                {
                    final ProfileSort eps = ProfileSort.values()[choice];
                    // The sort is saved before the list is refreshed with the same value.
                    activity.dataStore.setProjectSort(pi, eps);
                    activity.profileList.refreshSort(pi, eps, true);
                    break;
                }
                case Task:
                {
                    final TaskSort ets = TaskSort.values()[choice];
                    activity.dataStore.setProjectTaskSort(pi, ets);
                    activity.taskList.setList(activity.dataStore, pi, ets);
                    break;
                }
                case Scene:
                {
                    final SceneSort ess = SceneSort.values()[choice];
                    activity.dataStore.setProjectSceneSort(pi, ess);
                    activity.sceneList.setScenes(activity.dataStore, pi, ess);
                    break;
                }
            }
        }
    }
}
