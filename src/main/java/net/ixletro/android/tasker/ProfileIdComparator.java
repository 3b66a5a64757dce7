/*
 * Orders TaskerProfile objects by ascending numeric id. Boxing both ids into Integer before
 * compareTo gives the same order as comparing the two ints directly.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

final class ProfileIdComparator implements Comparator {
    final DataStore owner;

    ProfileIdComparator(DataStore ds)
    {
        owner = ds;
    }

    final public int compare(Object left, Object right)
    {
        TaskerProfile l = (TaskerProfile)left;
        TaskerProfile r = (TaskerProfile)right;
        return new Integer(l.getId()).compareTo(Integer.valueOf(r.getId()));
    }
}
