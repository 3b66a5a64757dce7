package net.ixletro.android.tasker;

/**
 * Octave numbering of a score's notes: which octave number middle C (MIDI note 60) has.
 */
public enum NoteTable
{
	MiddleC4(4), MiddleC3(3);

	public final int middleOctave;

	NoteTable(int middleOctave)
	{
		this.middleOctave = middleOctave;
	}
}
