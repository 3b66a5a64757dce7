/*
 * Orders Scene objects by name, ignoring case. compare reads only the two scenes' names, and
 * non-Scene arguments throw.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class NamedItemComparator implements Comparator {
    final DataStore owner;

    NamedItemComparator (DataStore ds)
    {
        owner = ds;
    }

    final public int compare(Object left, Object right)
    {
        Scene l = (Scene)left;
        Scene r = (Scene)right;
        return l.getName().compareToIgnoreCase(r.getName());
    }
}
