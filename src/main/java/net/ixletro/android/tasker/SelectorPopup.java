package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Lists the states by name; a click picks that state's code and closes the popup. The selection
 * stays -1 when the popup is cancelled.
 */
public final class SelectorPopup extends Dialog implements AdapterView.OnItemClickListener {

	private final List names;
	private final ListView listView;
	private int selection = -1;

	public SelectorPopup(Activity activity) {
		super(activity);
		names = StateRegistry.getSortedStateNames();
		listView = new ListView(activity);
		listView.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	// marks the state being edited
	public final void setActionType(int code) {
		int position = names.indexOf(StateRegistry.getStateNameById(code));
		if (position >= 0)
			listView.setSelection(position);
	}

	public final void setDismissOnTouch(boolean dismiss) {
		setCanceledOnTouchOutside(dismiss);
	}

	public final int getSelection() {
		return selection;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		selection = StateRegistry.getStateIdByName((String) names.get(position));
		dismiss();
	}
}
