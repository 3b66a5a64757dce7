/*
 * Selects the target entry named by the clicked search match, looking its string up in
 * owner.target first; clicks outside the match list, including any click when the list is empty,
 * are only logged.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

final class MatchItemClickListener implements AdapterView.OnItemClickListener {

	final SearchDialog owner;
	final List matches;

	MatchItemClickListener(SearchDialog owner, List matches) {
		this.owner = owner;
		this.matches = matches;
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {

		if (matches.size() > 0 && position < matches.size())
			owner.target.select(owner.target.lookup((String)matches.get(position)));
		else
			TaskerLog.logError("csd", "click pos " + position + ", matchsize " + matches.size());
	}
}
