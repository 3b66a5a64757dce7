/*
 * Builds a modal popup list attached to an anchor view, with at most one checked row, and reports
 * the tapped row to a Handler. addItem and markItem only record state in three parallel lists and
 * a marked id. show builds a fresh adapter from those lists, so every call made before show
 * appears in the menu. onItemClick closes the popup and posts the row's id and text.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * A list of named, iconed items shown at a view. The pick goes to the listener as what 0 with
 * "id" and "text" in its data; a marked item is shown checked.
 */
public final class AnchorMenu implements AdapterView.OnItemClickListener
{
	private final Context context;
	private final ListPopupWindow popup;
	/**
	 * Entry i of names, ids and icons describes the same row; addItem inserts into all three at
	 * one index to keep them aligned.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<Integer> ids = new ArrayList<Integer>();
	private final ArrayList<IconSource> icons = new ArrayList<IconSource>();
	/**
	 * -1 means no row is checked.
	 */
	private int markedId = -1;
	private boolean scrollToMarked;
	private Handler listener;
	private TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;

	public AnchorMenu(Context context, View anchor)
	{
		this.context = context;
		popup = new ListPopupWindow(context);
		popup.setAnchorView(anchor);
		popup.setModal(true);
		popup.setOnItemClickListener(this);
	}

	public final AnchorMenu addItem(String name, int id, IconSource icon, MenuPosition position)
	{
		// Top inserts at 0, so later Top items go above earlier ones: adding A at the bottom, then
		// B and C at Top, gives C, B, A.
		int at = (position == MenuPosition.Top) ? 0 : names.size();
		names.add(at, name);
		ids.add(at, id);
		icons.add(at, icon);
		return this;
	}

	public final int getItemCount()
	{
		return names.size();
	}

	// one item at most is checked; scrollTo brings it into view when the menu shows
	public final AnchorMenu markItem(int id, boolean mark, boolean scrollTo)
	{
		if (mark)
			markedId = id;
		else if (markedId == id)
			markedId = -1;
		scrollToMarked = scrollTo;
		return this;
	}

	public final AnchorMenu setListener(Handler listener)
	{
		this.listener = listener;
		return this;
	}

	public final AnchorMenu setEllipsize(TextUtils.TruncateAt where)
	{
		ellipsize = where;
		return this;
	}

	public final void show()
	{
		popup.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Row views are recycled, so the icon and the check state are set on every call; a
				// null drawable clears an icon left on a reused view.
				CheckedTextView tv = (CheckedTextView) super.getView(position, convertView, parent);
				tv.setSingleLine(true);
				tv.setEllipsize(ellipsize);
				IconSource icon = icons.get(position);
				tv.setCompoundDrawablesWithIntrinsicBounds(icon == null ? null : icon.getDrawable(context), null, null, null);
				tv.setChecked(ids.get(position) == markedId);
				return tv;
			}
		});
		popup.show();
		// The selection is set only after show, when the list exists; a marked id that matches no
		// item is skipped.
		if (scrollToMarked && ids.indexOf(markedId) != -1)
			popup.setSelection(ids.indexOf(markedId));
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
	{
		// The popup is dismissed first; the Handler receives the message later through its own
		// queue.
		popup.dismiss();
		if (listener != null) {
			Message msg = listener.obtainMessage(0);
			Bundle data = new Bundle();
			data.putInt("id", ids.get(position));
			data.putString("text", names.get(position));
			msg.setData(data);
			listener.sendMessage(msg);
		}
	}
}
