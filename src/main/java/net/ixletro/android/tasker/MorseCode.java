package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.List;

/**
 * International Morse code. A message encodes to a list of signs: 0 dot, 1 dash, 2 the gap
 * between the signs of a letter, 3 the gap between letters, 4 the gap between words.
 */
public final class MorseCode {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,?'!/()&:;=+-_\"$@";
    private static final String[] CODES = {
        ".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..", "--",
        "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
        "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----.",
        ".-.-.-", "--..--", "..--..", ".----.", "-.-.--", "-..-.", "-.--.", "-.--.-", ".-...",
        "---...", "-.-.-.", "-...-", ".-.-.", "-....-", "..--.-", ".-..-.", "...-..-", ".--.-."
    };
    // units of each sign, indexed by sign
    private static final int[] UNITS = { 1, 3, 1, 3, 7 };

    public static int getDuration(int sign, int unitMS) {
        return UNITS[sign] * unitMS;
    }

    // characters without a code are left out
    public static List encode(String message) {
        List signs = new ArrayList();
        boolean gapDue = false;
        for (int i = 0; i < message.length(); i++) {
            char c = Character.toUpperCase(message.charAt(i));
            if (Character.isWhitespace(c)) {
                if (!signs.isEmpty() && gapDue) {
                    signs.add(Integer.valueOf(4));
                    gapDue = false;
                }
                continue;
            }
            int index = CHARS.indexOf(c);
            if (index == -1)
                continue;
            if (gapDue)
                signs.add(Integer.valueOf(3));
            String code = CODES[index];
            for (int j = 0; j < code.length(); j++) {
                if (j > 0)
                    signs.add(Integer.valueOf(2));
                signs.add(Integer.valueOf(code.charAt(j) == '.' ? 0 : 1));
            }
            gapDue = true;
        }
        return signs;
    }
}
