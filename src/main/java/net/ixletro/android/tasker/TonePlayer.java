/*
 * Synthesises a sine tone once, at construction, as 16-bit little-endian mono PCM at 8000 samples
 * per second with linear fade-in and fade-out, and plays it through a static AudioTrack. If the
 * marker listener has flagged the last play finished, play rewinds and reuses the track; otherwise
 * it builds and fills a new one. release frees it.
 */
package net.ixletro.android.tasker;

import android.media.AudioFormat;
import android.media.AudioTrack;

/*--------------------------------------------------------
 * tone player: create sound wave before playing
 *--------------------------------------------------------*/
public final class TonePlayer
{
   private final byte[] pcmData;
   private AudioTrack track = null;
   boolean finished = false;
   private int durationMs = 0;

   public TonePlayer(double freq, /* hz */ int durMs /* ms */, short pct /* volume */)
   {
      TaskerLog.logInfo("Tone", "freq " + freq + " durMS " + durMs + " amp% " + pct);

      durationMs = durMs;

      final int SAMPLE_RATE = 8000, ramp = 20;
      
      // For example, 500 ms gives 4000 samples and 8000 bytes; each fade covers nSamples / 20
      // samples, 200 here, and below 20 samples there is no fade.
      int nSamples = durationMs * SAMPLE_RATE / 1000;

      final double[] dBuf = new double[nSamples];
      pcmData = new byte[2 * nSamples];

      // first generate the samples normalised to -1..1
      //
      final double period = Math.PI / (SAMPLE_RATE / (freq * 2.0));

      // period works out to 2·π·freq / 8000 radians per sample; at 1000 Hz that is π/4, eight
      // samples per cycle.
      for (int i = 0; i < nSamples; i++)
         dBuf[i] = Math.sin(i * period);

      // now convert to amplitude * % for output, with fade in and out
      int idx = 0;
      // pct 100 gives 32700, just under the 16-bit maximum of 32767.
      final short amplitude = (short) (pct * 327);

      // fade in
      for (int i = 0; i < nSamples / ramp; i++)
      {
         short val = (short) (dBuf[i] * amplitude * i / (nSamples / ramp));
         // Low byte first, then high byte, as little-endian 16-bit PCM needs.
         pcmData[idx++] = (byte) (val & 0x00ff);
         pcmData[idx++] = (byte) ((val & 0xff00) >>> 8);
      }

      // main
      for (int i = nSamples / ramp; i < (nSamples - nSamples / ramp); i++)
      {
         short val = (short) (dBuf[i] * amplitude);
         pcmData[idx++] = (byte) (val & 0x00ff);
         pcmData[idx++] = (byte) ((val & 0xff00) >>> 8);
      }
      // fade out
      for (int i = (nSamples - nSamples / ramp); i < nSamples; i++)
      {
         short val = (short) (dBuf[i] * amplitude * (nSamples - i) / (nSamples / ramp));
         pcmData[idx++] = (byte) (val & 0x00ff);
         pcmData[idx++] = (byte) ((val & 0xff00) >>> 8);
      }
   }

   public final boolean isFinished()
   {
      return finished;
   }

   public final int getDuration()
   {
      return durationMs;
   }

   public final boolean play(int streamType)
   {
      boolean result = true;

      try
      {
         // A finished track is stopped if needed and rewound with reloadStaticData instead of
         // being rebuilt; a track still playing falls to the else branch and is released and
         // replaced.
         if ((track != null) && finished)
         {
            if (track != null) {
               switch (track.getPlayState()) {
                  case AudioTrack.PLAYSTATE_PAUSED:
                  case AudioTrack.PLAYSTATE_PLAYING:
                     track.stop();
               }
               track.reloadStaticData();
               finished = false;
            }
         }
         else
         {
            if (track != null) track.release();
            track = new AudioTrack(streamType, 8000,
                                   AudioFormat.CHANNEL_OUT_MONO,
                                   AudioFormat.ENCODING_PCM_16BIT,
                                   pcmData.length, AudioTrack.MODE_STATIC);

            // The marker sits at the sample count, half the byte count for 16-bit mono, so it
            // fires when the tone ends.
            track.setNotificationMarkerPosition(pcmData.length / 2);
            track.setPlaybackPositionUpdateListener(new ToneMarkerListener(this));
            track.setStereoVolume(1f, 1f);

            track.write(pcmData, 0, pcmData.length);
         }

         track.play();
      }
      catch (Exception e)
      {
         TaskerLog.logException("Tone", "play", e);
         result = false;
      }
      return result;
   }

   public final void release()
   {
      if (track != null) track.release();
      track = null;
   }
}
