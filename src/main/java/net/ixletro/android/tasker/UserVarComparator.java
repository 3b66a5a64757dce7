package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders user variable names alphabetically ignoring case; names differing only in case keep a
 * fixed order.
 */
final class UserVarComparator implements Comparator {
    public final int compare(Object a, Object b) {
        int rval = ((String) a).compareToIgnoreCase((String) b);
        return (rval == 0) ? ((String) a).compareTo((String) b) : rval;
    }
}
