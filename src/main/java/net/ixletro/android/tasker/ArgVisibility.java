package net.ixletro.android.tasker;

/**
 * Actions whose arg 1 means something only for some choices of arg 0; the action editor hides the
 * row and the summary leaves it blank for the others.
 */
public final class ArgVisibility
{
    // action code -> the arg 0 choice that hides arg 1
    private static final int[][] hiding = {
        { 185, 4 },
        { 442, 0 },
    };

    public static boolean appliesTo(int code)
    {
        return indexOf(code) != -1;
    }

    public static boolean isShown(int code, int arg0Value)
    {
        int i = indexOf(code);
        return i == -1 || hiding[i][1] != arg0Value;
    }

    private static int indexOf(int code)
    {
        for (int i = 0; i < hiding.length; i++)
            if (hiding[i][0] == code)
                return i;
        return -1;
    }
}
