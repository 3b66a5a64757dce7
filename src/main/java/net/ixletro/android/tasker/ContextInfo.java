package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Drags the rows of an editor's item list: a long click on a row starts a drag, a drop on the bin
 * view removes the row and a drop on the list moves it to the row under the drop point. The
 * editor hears of each drop and asks which row was dragged.
 */
public final class ContextInfo {
	private ListView list = null;
	private View bin = null;
	private ElementDropListener listener = null;
	private int draggedItem = -1;

	// the flag and the scroll views are taken for the editors' layouts; the drag needs none
	public final void setup(ListView list, View bin, boolean flag, View scrollUp, View scrollDown, View scroller, ElementDropListener listener) {
		this.list = list;
		this.bin = bin;
		this.listener = listener;
	}

	public final void attach(Activity activity, ListView list) {
		this.list = list;
		View.OnDragListener dropListener = new View.OnDragListener() {
			public boolean onDrag(View v, DragEvent event) {
				return handleDrag(v, event);
			}
		};
		list.setOnDragListener(dropListener);
		if (bin != null)
			bin.setOnDragListener(dropListener);
	}

	public final boolean startDrag(View row, int position) {
		draggedItem = position;
		return row.startDragAndDrop(ClipData.newPlainText("", ""), new View.DragShadowBuilder(row), null, 0);
	}

	public final int getDraggedItem() { return draggedItem; }

	private boolean handleDrag(View v, DragEvent event) {
		switch (event.getAction()) {
			case DragEvent.ACTION_DROP:
				if (listener != null && draggedItem != -1) {
					if (v == bin)
						listener.onElementDropped(ElementDropType.DropBin, -1);
					else
						listener.onElementDropped(ElementDropType.DropList, list.pointToPosition((int) event.getX(), (int) event.getY()));
				}
				break;
			case DragEvent.ACTION_DRAG_ENDED:
				draggedItem = -1;
				break;
		}
		return true;
	}

	// a row's drag margin shows only where rows may be dragged, marginDp wide at most the list's width
	public static void setDragMargin(Context context, View margin, boolean show, int listWidth, int marginDp, int colour) {
		margin.setVisibility(show ? View.VISIBLE : View.GONE);
		ViewGroup.LayoutParams params = margin.getLayoutParams();
		if (params != null) {
			params.width = Math.min(listWidth, (int) (marginDp * context.getResources().getDisplayMetrics().density));
			margin.setLayoutParams(params);
		}
		margin.setBackgroundColor(colour);
	}

	public final void release() {
		if (list != null)
			list.setOnDragListener(null);
		if (bin != null)
			bin.setOnDragListener(null);
		list = null;
		bin = null;
		listener = null;
	}
}
