/*
 * Playback listener for a TonePlayer's track; reaching the notification marker, which TonePlayer
 * places at the end of the tone data, sets the player's finished flag.
 */
package net.ixletro.android.tasker;

import android.media.AudioTrack;

final class ToneMarkerListener implements AudioTrack.OnPlaybackPositionUpdateListener
{
   final TonePlayer tone;
   
   ToneMarkerListener(final TonePlayer tp)
   {
      tone = tp;
   }
	
	@Override
	public final void onMarkerReached(final AudioTrack track)
	{
		tone.finished = true;
	}

	@Override
	public final void onPeriodicNotification(final AudioTrack track)
	{
        // nothing to do
	}
}
