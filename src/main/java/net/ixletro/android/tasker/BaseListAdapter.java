package net.ixletro.android.tasker;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Base of the main screen's list adapters: the context, a log tag and the highlighted row.
 */
public abstract class BaseListAdapter extends BaseAdapter {
    Context ctx;
    final String tag;
    int selectedPos = -1;

    public BaseListAdapter(Context ctx, String tag) {
        this.ctx = ctx;
        this.tag = tag;
    }

    public void release() {
        ctx = null;
    }

    public final void setSelectedPos(int pos) {
        selectedPos = pos;
        notifyDataSetChanged();
    }

    final void styleListItem(int pos, LinearLayout item) {
        item.setBackgroundResource(ThemeUtil.selectionBackground(ctx, pos == selectedPos));
    }
}
