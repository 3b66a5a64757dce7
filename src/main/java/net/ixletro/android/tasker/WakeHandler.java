package net.ixletro.android.tasker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/**
 * ExecuteService's text handler: shows the title ("ti", may be null) and text ("tx") of a message
 * on the main thread, for a long time when "l" is 1.
 */
final class WakeHandler extends Handler
{
	final ExecuteService service;

	WakeHandler(ExecuteService service)
	{
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		Bundle data = msg.getData();
		String title = data.getString("ti");
		String text = (title == null) ? data.getString("tx") : title + ": " + data.getString("tx");
		Toast.makeText(service, text, (data.getInt("l") == 1) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
