package net.ixletro.android.tasker;

/**
 * Parsing of the note, voice and rest specs in a MIDI score.
 */
public final class TextFormatter
{
	// a rest beat
	public static final String EMPTY_BEAT = "-";

	private static final String NOTE_LETTERS = "CDEFGAB";
	private static final int[] NOTE_OFFSETS = { 0, 2, 4, 5, 7, 9, 11 };

	// bank MSB, bank LSB and program separated by dots, each 0-127 or empty (-1, left unchanged);
	// null if a part is no such number
	public static Integer[] parseVoice(String spec)
	{
		String[] parts = spec.split("\\.", -1);
		Integer[] vals = new Integer[parts.length];
		for (int i=0; i<parts.length; i++)
		{
			if (parts[i].length() == 0)
				vals[i] = -1;
			else
			{
				Integer val = FileUtil.parseInt(parts[i]);
				if (val == null || val < 0 || val > 127)
				{
					TaskerLog.logWarn("E", "bad voice spec: " + spec);
					return null;
				}
				vals[i] = val;
			}
		}
		return vals;
	}

	// the values joined by dots, the form that parseVoice reads
	public static String format(int[] values)
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<values.length; i++)
		{
			if (i > 0)
				sb.append('.');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	// a letter C-B, then '#' (sharp) or '_' (flat), then the octave in nt's numbering
	// (middle C's octave if none); the MIDI note number, or -1
	public static int parseNote(String spec, NoteTable nt)
	{
		if (spec.length() == 0)
			return -1;
		int letter = NOTE_LETTERS.indexOf(Character.toUpperCase(spec.charAt(0)));
		if (letter == -1)
			return -1;
		int note = NOTE_OFFSETS[letter];
		int pos = 1;
		if (pos < spec.length() && spec.charAt(pos) == '#')
		{
			note++;
			pos++;
		}
		else if (pos < spec.length() && spec.charAt(pos) == '_')
		{
			note--;
			pos++;
		}
		int octave = nt.middleOctave;
		if (pos < spec.length())
		{
			Integer val = FileUtil.parseInt(spec.substring(pos));
			if (val == null)
				return -1;
			octave = val;
		}
		note += 60 + (octave - nt.middleOctave) * 12;
		return (note < 0 || note > 127) ? -1 : note;
	}
}
