/*
 * Receives the picker's choice: on message code 1 it reads the index, looks up that plugin's URL
 * for the listener's category and opens it with an ACTION_VIEW intent. Other codes are ignored.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

final class UrlMessageHandler extends Handler {

	final ResultClickListener owner;

	UrlMessageHandler(ResultClickListener owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message m) {
		if (m.what == 1) {
			int result = m.getData().getInt("index");
			String url = PluginIds.getUrl(owner.item, result);

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			FileUtil.startIntent(owner.owner.activity, i);
		}
	}
}
