package net.ixletro.android.tasker;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * ExecuteService's sound handler: plays the "uri" of a message on its "stream". The player stands
 * in ExecuteService.players under the task name and execution id ("tname", newline, "exeid"), so
 * that it can be stopped, until it completes.
 */
final class UriHandler extends Handler implements MediaPlayer.OnCompletionListener
{
	final ExecuteService service;

	UriHandler(ExecuteService service)
	{
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		Bundle data = msg.getData();
		MediaPlayer mp = new MediaPlayer();
		try
		{
			mp.setAudioStreamType(data.getInt("stream"));
			mp.setDataSource(service, Uri.parse(data.getString("uri")));
			mp.setOnCompletionListener(this);
			mp.prepare();
			synchronized (ExecuteService.players) {
				ExecuteService.players.put(data.getString("tname") + "\n" + data.getInt("exeid"), mp);
			}
			mp.start();
		}
		catch (Exception e)
		{
			TaskerLog.logWarn("E", "play " + data.getString("uri") + ": " + e.toString());
			mp.release();
		}
	}

	@Override
	public final void onCompletion(MediaPlayer mp)
	{
		synchronized (ExecuteService.players) {
			ExecuteService.players.values().remove(mp);
		}
		mp.release();
	}
}
