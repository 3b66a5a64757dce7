package net.ixletro.android.tasker;

import android.os.Handler;
import android.speech.tts.UtteranceProgressListener;

/**
 * The utterance progress listener that ExecuteService loads by name for speech: when an utterance
 * ends it tells the speech handler, the utterance id in obj and what 1 for an error, else 0.
 */
public class MyUtteranceProgressListener extends UtteranceProgressListener
{
	private Handler handler;

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onStart(String utteranceId)
	{
	}

	@Override
	public void onDone(String utteranceId)
	{
		handler.obtainMessage(0, utteranceId).sendToTarget();
	}

	@Override
	public void onError(String utteranceId)
	{
		handler.obtainMessage(1, utteranceId).sendToTarget();
	}
}
