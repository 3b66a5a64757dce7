package net.ixletro.android.tasker;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Positions for dragging rows by their right-hand drag margin.
 */
public final class DragListHelper {
    private static final int MARGIN_DP = 50;

    public static boolean isEdgeDrag(Context c, int x, int width) {
        return x >= width - MARGIN_DP * c.getResources().getDisplayMetrics().density;
    }

    // the index of the visible row at the point
    public static int pointToPosition(ListView list, int x, int y) {
        int pos = list.pointToPosition(x, y);
        return pos == AdapterView.INVALID_POSITION ? pos : pos - list.getFirstVisiblePosition();
    }

    // the list position at the point; below the last row means the last row
    public static int findDropPosition(ListView list, int x, int y) {
        int pos = list.pointToPosition(x, y);
        if (pos == AdapterView.INVALID_POSITION && list.getCount() > 0 && list.getChildCount() > 0
                && y > list.getChildAt(list.getChildCount() - 1).getBottom())
            pos = list.getCount() - 1;
        return pos;
    }
}
