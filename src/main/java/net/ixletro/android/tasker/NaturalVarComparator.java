package net.ixletro.android.tasker;

import java.util.Comparator;

/**
 * Orders variable names naturally: names with the same base and a numeric suffix by number, so
 * %arr2 comes before %arr10; other names alphabetically ignoring case.
 */
final class NaturalVarComparator implements Comparator {
    public final int compare(Object a, Object b) {
        return VariableStore.compareNatural((String) a, (String) b);
    }
}
