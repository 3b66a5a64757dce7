package net.ixletro.android.tasker;

import android.media.AudioManager;

/**
 * Held while the service speaks with audio focus, so that other players duck; focus changes are
 * logged, the speech goes on.
 */
final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
	final ExecuteService service;
	AudioFocusListener (ExecuteService eservice)
	{ service = eservice; }

	@Override
	public final void onAudioFocusChange(int focusChange) {
		TaskerLog.logInfo("E", "audio focus change: " + focusChange);
	}
}
