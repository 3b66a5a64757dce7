/*
 * Turns a list of ListItems into rows, each an icon and a label in a horizontal LinearLayout built
 * afresh on every getView call. Labels and icon drawables are worked out ahead of time in rebuild,
 * which the constructor runs and each notifyDataSetChanged runs while a context is held; getView
 * only reads those caches by position. Taps report whether the icon or the rest of the row was
 * hit. Long presses go to the drag helper in Build mode and to the long-click listener otherwise.
 * After release the caches, listeners and context are gone, and notifications no longer rebuild.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the ListItems of a list, spinner or properties element, one row each with icon and
 * label, at the item layout's height when there is one. In Build mode rows are the element
 * editor's item list and a long click drags one; live labels have scene variables expanded.
 */
public final class ListAdapter extends BaseAdapter {
	/**
	 * Translucent highlight (alpha 0x66) drawn behind a row whose item is selected, but only while
	 * the selection mode is not None.
	 */
	private static final int SELECTED_COLOUR = 0x6633B5E5;

	private Context context;
	private ContextInfo dragHelper;
	private final DisplayMode displayMode;
	/**
	 * The list passed in, holding ListItem objects; rows read it by position, so its order is the
	 * row order.
	 */
	private final List items;
	private final Scene layout;
	private final Bundle sceneVars;

	/**
	 * With the default None, no row is highlighted whatever its item's selected flag.
	 */
	private SelectionMode selectionMode = SelectionMode.None;
	/**
	 * Multiplies the 16sp base label size, so a scale of 1.5 gives 24sp.
	 */
	private double scale = 1;
	private ItemClickListener clickListener = null;
	private ItemLongClickListener longClickListener = null;

	/**
	 * After rebuild, index i holds item i's display label and is never null; icons holds item i's
	 * drawable or null.
	 */
	private List labels = new ArrayList();
	private List icons = new ArrayList();

	public ListAdapter(Context context, ContextInfo dragHelper, DisplayMode displayMode, List items, Scene layout, Bundle sceneVars) {
		this.context = context;
		this.dragHelper = dragHelper;
		this.displayMode = displayMode;
		this.items = items;
		this.layout = layout;
		this.sceneVars = sceneVars;
		rebuild();
	}

	// labels and icons are worked out here, not per getView
	public final void rebuild() {
		// Clearing first keeps both caches aligned with items when the list has shrunk or been
		// reordered.
		labels.clear();
		icons.clear();
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem) items.get(i);
			String label = item.getLabel();
			// Build mode keeps the raw label with its variable references unexpanded; every other
			// mode shows their values from sceneVars.
			if (label != null && displayMode != DisplayMode.Build)
				label = VariableStore.getVariableValue(context, label, sceneVars);
			// A null label is stored as empty so getView can cast and show it without a null
			// check.
			labels.add(label == null ? "" : label);
			// Each drawable is resolved once here; an item without an icon gets null, and getView
			// then leaves its ImageView empty.
			icons.add(item.hasIcon() ? item.getIcon().getDrawable(context) : null);
		}
	}

	public final void release() {
		labels.clear();
		icons.clear();
		clickListener = null;
		longClickListener = null;
		dragHelper = null;
		// With context null, notifyDataSetChanged skips rebuild, so the cleared caches stay empty
		// and rows show blank labels.
		context = null;
	}

	public final void setSelectionMode(SelectionMode mode) { selectionMode = mode; }
	public final void setScale(double scale) { this.scale = scale; }
	public final void setOnItemClickListener(ItemClickListener listener) { clickListener = listener; }
	public final void setOnItemLongClickListener(ItemLongClickListener listener) { longClickListener = listener; }

	@Override
	public final int getCount() { return items.size(); }

	@Override
	public final Object getItem(int position) { return items.get(position); }

	/**
	 * Ids follow the row position, not the item, so they change when the list is reordered.
	 */
	@Override
	public final long getItemId(int position) { return position; }

	@Override
	public final void notifyDataSetChanged() {
		// The guard is needed because rebuild uses the context for variable expansion and
		// drawables, and release has cleared it.
		if (context != null)
			rebuild();
		super.notifyDataSetChanged();
	}

	// the element invalidates the adapter to have its rows redrawn from changed items, which stay
	// valid: the list keeps their count, where an invalidated list would count none
	@Override
	public final void notifyDataSetInvalidated() { notifyDataSetChanged(); }

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout row = new LinearLayout(parent.getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// A scene layout fixes every row's height to its own height; without one, rows wrap their
		// content.
		int height = layout == null ? AbsListView.LayoutParams.WRAP_CONTENT : layout.getHeight();
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

		ImageView icon = new ImageView(parent.getContext());
		// The size checks cover items added since the last rebuild, when the caches are shorter
		// than getCount.
		if (position < icons.size() && icons.get(position) != null)
			icon.setImageDrawable((Drawable) icons.get(position));
		row.addView(icon);

		TextView label = new TextView(parent.getContext());
		label.setText(position < labels.size() ? (String) labels.get(position) : "");
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (16 * scale));
		row.addView(label);

		// The live item is read here, not a cache, so a changed selection shows at the next redraw
		// even without a rebuild.
		if (selectionMode != SelectionMode.None && ((ListItem) items.get(position)).isSelected())
			row.setBackgroundColor(SELECTED_COLOUR);

		if (clickListener != null) {
			// The icon's own listener consumes taps on it, so a tap reports Icon there and Label
			// anywhere else on the row.
			icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { clickListener.onItemClick(position, ItemKind.Icon); }
			});
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { clickListener.onItemClick(position, ItemKind.Label); }
			});
		}
		// In Build mode the drag helper takes the long press and any long-click listener is
		// ignored; the drag helper's return decides whether the press is consumed.
		if (displayMode == DisplayMode.Build && dragHelper != null) {
			row.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) { return dragHelper.startDrag(v, position); }
			});
		} else if (longClickListener != null) {
			row.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					longClickListener.onItemLongClick(position);
					// Returning true consumes the press, so no click follows it.
					return true;
				}
			});
		}
		return row;
	}
}
