/*
 * Orders Task objects by name, ignoring case. compare reads only the two tasks' names, and a null
 * name or a non-Task argument throws.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class EntryNameComparator implements Comparator {
    final DataStore owner;

    EntryNameComparator (DataStore ds)
    {
        owner = ds;
    }

    final public int compare(Object left, Object right)
    {
        Task l = (Task)left;
        Task r = (Task)right;
        String ln = l.getName();
        String rn = r.getName();
        return ln.compareToIgnoreCase(rn);
    }
}
