/*
 * Logs media player errors with both codes; returning false tells MediaPlayer the error was not
 * handled, so the platform then calls the completion listener.
 */
package net.ixletro.android.tasker;

import android.media.MediaPlayer;

final class MusicErrorListener implements MediaPlayer.OnErrorListener
{
	final ExecuteService service;
	MusicErrorListener (ExecuteService eservice)
	{ service = eservice; }

	@Override
	public final boolean onError (MediaPlayer mmp, int i, int j) { TaskerLog.logWarn("E", "playMusicFile: media player onError: " + i + "," + j); return false; }
}
