package net.ixletro.android.tasker;

/**
 * The old test-action type codes (action 115) that action 344 took over.
 */
public final class ConvenienceTests {
    private static final int[] codes = { 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19 };

    /**
     * The property index of an old option code, its place in codes, or -1 for any other code.
     */
    public static int toPropertyIndex(final int option) {
        return FileUtil.indexOf(option, codes);
    }
}
