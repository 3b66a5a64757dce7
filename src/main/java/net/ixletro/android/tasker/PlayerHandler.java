package net.ixletro.android.tasker;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

/**
 * Creates ExecuteService's music player on the thread the handler runs on, for the music action
 * that waits until it exists.
 */
final class PlayerHandler extends Handler
{
	@Override
	public final void handleMessage(Message msg)
	{
		synchronized (ExecuteService.mediaPlayerLock) {
			if (ExecuteService.mediaPlayer == null)
				ExecuteService.mediaPlayer = new MediaPlayer();
		}
	}
}
