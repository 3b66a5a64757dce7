/*
 * Shows one project's tasks in a list. setList fetches them from the DataStore in the requested
 * order and refreshes the list, and getView binds each task's name, icon, problem marker and lock
 * icon into a recycled row. Each row keeps its child views in a TaskListViewHolder stored as the
 * view tag. release drops the inflater, prefs and list, so the adapter cannot be used after it.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class TaskListAdapter extends BaseListAdapter {

    private ArrayList  items;
    private boolean userMode;
    private LayoutInflater inflater;
    private SharedPreferences prefs;

    public TaskListAdapter(Context c) {
        super (c, "TLA");
        items = new ArrayList();
        inflater = LayoutInflater.from(ctx);
        prefs = FileUtil.getPrefs(ctx);
    }

    @Override
    public final void release() {
        super.release();
        inflater = null;
        prefs = null;
        items = null;
    }

    /**
     * userMode is true only for TaskSort.User and is passed to the drag-margin setup in getView;
     * notifyDataSetChanged makes the list rebind its rows.
     */
    public final void setList(DataStore data, int projID, TaskSort kind) {
        items = data.listTasks(projID, kind);
        userMode = (kind == TaskSort.User);
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    /**
     * An index out of range logs a warning and returns null instead of throwing, e.g. index 5 with
     * 5 items. getItemId and getView have no such check and need a valid position.
     */
    @Override
    public final Object getItem(int index)
    {
        final Object ret;
        if ((index < 0) || (index >= items.size())) {
            TaskerLog.logWarn("TLA", "getItem: bad index " + index + " size " + items.size());
            ret = null;
        } else
            ret = items.get(index);
        return ret;
    }

    @Override
    public final long getItemId(int position) {
        return ((Task)items.get(position)).getTaskId();
    }

    @Override
    public final View getView(int index, View view, ViewGroup parent) {
        TaskListViewHolder holder;

        // A row is inflated only when no recycled view is offered; its child views are looked up
        // once and kept in the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.task_list_item, null);

            holder = new TaskListViewHolder(this);
            holder.name = view.findViewById(R.id.name);
            holder.icon = view.findViewById(R.id.icon);
            holder.listItem = view.findViewById(R.id.list_item);
            holder.problemIcon = view.findViewById(R.id.problem_icon);
            holder.lockIcon = view.findViewById(R.id.icon_lock);
            holder.dragMargin = view.findViewById(R.id.drag_margin);

            view.setTag(holder);
        } else
            holder = (TaskListViewHolder)view.getTag();

        // Styling is reapplied on every bind because a recycled row may last have shown another
        // position.
        styleListItem(index, holder.listItem);

        ContextInfo.setDragMargin(ctx, holder.dragMargin, userMode, parent.getWidth(), 50, ThemeUtil.getAccentColor(ctx));

        final Task task = (Task)items.get(index);

        final String label = task.getLabel();
        final IconSource iconRef = task.getIcon();

        holder.name.setText(label);

        boolean visible;

        // An empty icon hides the image. Any exception while building the drawable is logged and
        // hides it too, so one bad icon does not break the list.
        if (!iconRef.isEmpty()) {
            try {
                Drawable drawable = null;
                // Reset to full opacity on each bind so that a recycled row which showed a dimmed
                // icon does not keep 0.4.
                float alpha = 1.0f;
                if (iconRef.isPackage()) {
                    String resolvedFilename = ThemeUtil.resolveIconName(ctx, iconRef.getIconName());
                    drawable = new IconSource(resolvedFilename).toDrawable(ctx);
                    // dim the icon when a substitute was resolved
                    if (!resolvedFilename.equals(iconRef.getIconName()))
                        alpha = 0.4f;
                }
                // Covers non-package icons, and package icons whose resolved name gave no
                // drawable; in that second case the alpha chosen above is kept.
                if (drawable == null)
                    drawable = iconRef.toDrawable(ctx);

                holder.icon.setImageDrawable(drawable);
                holder.icon.setAlpha(alpha);
                visible = true;
            } catch (Exception e) {
                TaskerLog.logException("TLA", "getView", e);
                visible = false;
            }
        } else
            visible = false;

        // GONE removes the marker from the layout, so a row without errors leaves no gap.
        holder.problemIcon.setVisibility(
                task.hasErrors(ctx)
                        ? View.VISIBLE
                        : View.GONE);

        Permissions.applyLockIcon(ctx, holder.lockIcon,
                task.isLocked(), task.isProtected(),
                Permissions.isLockVisible(ctx),
                Permissions.hasLockPermission());

        holder.icon.setVisibility(visible
                ? View.VISIBLE
                : View.GONE);

        // The text style from preferences is applied last on every bind, recycled rows included.
        ThemeUtil.applyTextStyle(prefs, holder.name);
        return view;
    }
}
