/*
 * Supplies the rows of the event-selection list in EventSelectDialog from one of three sources,
 * tried in this order. An explicit items list of display names comes first. Next is category code
 * 75, whose rows are the event plugins reported by BundleUtil2. Otherwise the rows are the
 * built-in events of the selected category from EventSpecs. getCount, getItem, getItemId and
 * getView all test the sources in the same order, so a row's position means the same thing in
 * each.
 */
package net.ixletro.android.tasker;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

final class CodeSelectAdapter extends ListAdapterBase {
	final EventSelectDialog host;

	private CodeSelectAdapter(EventSelectDialog host) {
		super(host);
		this.host = host;
	}

	/**
	 * The byte argument is not read; the call only delegates to the private constructor.
	 */
	CodeSelectAdapter(EventSelectDialog host, byte ignored) {
		this(host);
	}

	/**
	 * Returns the category code of the current selection, not a row count.
	 */
	@Override
	public int size() {
		return EventSpecs.getCategoryCode(selection);
	}

	@Override
	public int getCount() {
		// For category 75, the count must come from the same BundleUtil2 plugin list that getItem
		// and getView index by position. Otherwise position and name would disagree.
		if (this.items != null)
			return this.items.size();
		else if (EventSpecs.getCategoryCode(this.selection) == 75)
			return BundleUtil2.getPluginCount(ActionCategory.Event);
		else
			return EventSpecs.getCategoryEventCount(this.selection);
	}

	@Override
	public Object getItem(int position) {
		Object result;
		if (this.items != null)
			result = this.items.get(position);
		else if (EventSpecs.getCategoryCode(this.selection) == 75) {
			// Plugin rows are looked up by array position, and the item is the plugin's app label
			// rather than an event code.
			String[] plugins = BundleUtil2.getPluginNames(ActionCategory.Event);
			result = AppInfo.getLabel(this.packageManager, plugins[position]);
		} else
			result = EventSpecs.getDisplayName((int) this.getItemId(position));

		return result;
	}

	@Override
	public long getItemId(int position) {
		// Items hold display names, so the id is recovered by looking each name up as an event
		// code. Category rows instead ask EventSpecs for the code at that position.
		long result;
		if (this.items != null)
			result = EventSpecs.getCodeForName((String) this.items.get(position));
		else
			result = EventSpecs.getEventCode(this.selection, position);

		return result;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ItemViewHolder viewHolder;
		View view;

		// A new row is inflated and its views tagged once; a recycled row reuses the holder stored
		// in its tag.
		if (convertView == null) {
			view = this.inflater.inflate(R.layout.codeselect_item, null);

			viewHolder = new ItemViewHolder(this);
			viewHolder.label = (TextView) view.findViewById(R.id.text);
			viewHolder.icon = (ImageView) view.findViewById(R.id.icon);

			EventSelectDialog.setupItemViews(true, false, viewHolder.label, null);

			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ItemViewHolder) view.getTag();
		}

		boolean enabled;
		String text;
		// Plugin rows are always enabled and show the plugin's own icon, clearing the icon if
		// none is found.
		if (this.items == null && EventSpecs.getCategoryCode(this.selection) == 75) {
			enabled = true;
			String[] plugins = BundleUtil2.getPluginNames(ActionCategory.Event);
			String packageName = plugins[position];
			text = AppInfo.getLabel(this.packageManager, packageName);
			Drawable icon = AppInfo.getIcon(this.packageManager, packageName);
			viewHolder.icon.setImageDrawable(icon);
		} else {
			// Disabled codes get the remove icon. Enabled plugin codes get their own plugin icon.
			// Other enabled codes get the category icon, resolved from a theme attribute.
			int code = (int) this.getItemId(position);
			text = EventSpecs.getDisplayName(code);
			enabled = EventSpecs.isEnabled(code);
			if (enabled) {
				if (EventSpecs.isPluginCode(code)) {
					Drawable icon = BundleUtil2.getPluginIcon(ActionCategory.Event, this.host.activity.getPackageManager(), code);
					viewHolder.icon.setImageDrawable(icon);
				} else {
					int category = EventSpecs.getCategoryCode(this.selection);
					viewHolder.icon.setImageResource(ThemeUtil.resolveAttr(this.host.activity, EventSpecs.getCategoryIcon(category)));
				}
			} else
				viewHolder.icon.setImageResource(ThemeUtil.resolveAttr(this.host.activity, R.attr.iconRemove));
		}

		// Enabled state and text are applied after either branch, so recycled rows never keep a
		// previous row's state.
		this.host.setTextEnabled(viewHolder.label, enabled);
		viewHolder.label.setText(text);

		return view;
	}
}
