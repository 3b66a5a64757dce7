/*
 * Orders TaskerProfile objects by name, ignoring case. A profile without a name is compared by its
 * brief, single-line, unlabeled item description, built with the stored Resources, so unnamed
 * profiles sort among named ones.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.Comparator;

final class ProfileNameComparator implements Comparator {
    final DataStore owner;
    final Resources resources;

    ProfileNameComparator(DataStore ds, Resources rs)
    {
        owner = ds;
        resources = rs;
    }

    final public int compare(Object left, Object right)
    {
        TaskerProfile l = (TaskerProfile)left;
        TaskerProfile r = (TaskerProfile)right;
        String ln = l.hasName() ?
                l.getName() :
                l.describeItems(resources, true, false, false);
        String rn = r.hasName() ?
                r.getName() :
                r.describeItems(resources, true, false, false);
        return ln.compareToIgnoreCase(rn);
    }
}
