/*
 * Caches the child views of one task row, looked up once when the row is inflated and reused each
 * time TaskListAdapter.getView recycles it.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TaskListViewHolder {
    final TaskListAdapter adapter;
    TextView     name;
    ImageView    icon;
    ImageView    problemIcon;
    ImageView    lockIcon;
    LinearLayout listItem;
    View         dragMargin;

    TaskListViewHolder(TaskListAdapter adapter) {
        this.adapter = adapter;
    }
}
