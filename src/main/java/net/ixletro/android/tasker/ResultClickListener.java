/*
 * On click, shows a list picker of the category's plugin names and subtitles, titled from resource
 * 1826; the picked index comes back through UrlMessageHandler.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ResultClickListener implements View.OnClickListener {

	final ItemListDialog owner;
	final ActionCategory item;

	ResultClickListener(ItemListDialog owner, ActionCategory item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onClick(View v) {
		ListPickerDialog.newInstanceWithTitleRes(
				owner.activity,
				new UrlMessageHandler(this),
				1826).setNames(PluginIds.getNames(item)).setSubtitles(PluginIds.getSubtitles(owner.activity.getResources(), item)).show(owner.activity);
	}
}
