/*
 * Runs when the media player finishes a track. Under the shared music lock it refreshes the
 * playing-state variable, then either releases and clears the static player when no temp file is
 * set, or starts the next track through the service.
 */
package net.ixletro.android.tasker;

import android.media.MediaPlayer;

final class MusicCompletionListener implements MediaPlayer.OnCompletionListener
{
	final ExecuteService service;
	MusicCompletionListener (ExecuteService eservice)
	{ service = eservice; }

	@Override
	public final void onCompletion (MediaPlayer mmp)
	{
		synchronized (ExecuteService.musicLock)
		{
			TaskerLog.logInfo("E","playMusicFile: onCompletion: have player: " + (ExecuteService.mediaPlayer != null));
			// With the player already null the completion is only logged and nothing else changes.
			if (ExecuteService.mediaPlayer != null)
			{
				VariableStore.updateTaskerPlaying (service, true);

				if (ExecuteService.tempFile == null)
				{
					TaskerLog.logInfo("E","no playing dir, release");
					ExecuteService.mediaPlayer.release();
					ExecuteService.mediaPlayer = null;
				}
				else
				{
					TaskerLog.logInfo("E","start dir player loop");
					service.playTrack();
				}
			}
		}
	}
}
