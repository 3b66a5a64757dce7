package net.ixletro.android.tasker;

import java.util.Random;

/**
 * Makes up a name for a key argument left empty: a letter and seven letters or digits.
 */
public final class RandomName
{
	private static final Random random = new Random();
	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
	private static final String CHARS = LETTERS + "0123456789";

	public static String generate()
	{
		StringBuilder name = new StringBuilder();
		name.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		for (int i = 0; i < 7; i++)
			name.append(CHARS.charAt(random.nextInt(CHARS.length())));
		return name.toString();
	}
}
