/*
 * Sorts tasks by descending priority: the task with the higher getPriority value compares as
 * smaller, and equal priorities compare as 0.
 */
package net.ixletro.android.tasker;

import java.util.Comparator;

// higher priority first
public final class TaskPriorityComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        Task t1 = (Task) o1;
        Task t2 = (Task) o2;

        int result = 0;

        int p1 = t1.getPriority();
        int p2 = t2.getPriority();

        if (p1 > p2) {
            result = -1;
        } else if (p2 > p1)
            result = 1;

        return result;
    }

}
