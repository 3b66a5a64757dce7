package net.ixletro.android.tasker;

/**
 * The old test-action type codes (action 115) that action 348 took over.
 */
public final class PackageTests {
    private static final int[] codes = { 25, 26 };

    /**
     * The property index of an old option code, its place in codes, or -1 for any other code.
     */
    public static int toPropertyIndex(final int option) {
        return FileUtil.indexOf(option, codes);
    }
}
