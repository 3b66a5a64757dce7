package net.ixletro.android.tasker;

import android.os.Handler;
import android.os.Message;

/**
 * ExecuteService's speech handler: the utterance listeners report here when an utterance ends,
 * its id in obj; a message other than 0 is an error.
 */
final class SoundHandler extends Handler
{
	final ExecuteService service;

	SoundHandler(ExecuteService service)
	{
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		service.onSpeechCompleted("utterance", (String) msg.obj, msg.what != 0);
	}
}
