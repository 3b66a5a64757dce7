package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the search and export lists: a kind, a label, an optional icon, whether the label
 * itself matched, the item it stands for, and child nodes.
 */
public final class ListNode {

    public final FeatureKind kind;
    public final String label;
    public final IconSource icon;
    public final boolean matched;
    public final Object item;
    public final List children = new ArrayList();

    public boolean selected = false;
    public boolean imported = false;
    public boolean highlighted = false;
    public boolean expandAll = false;
    public boolean byType = false;

    public ListNode(FeatureKind kind, String label, boolean matched, Object item) {
        this(kind, label, null, matched, item);
    }

    public ListNode(FeatureKind kind, String label, IconSource icon, boolean matched, Object item) {
        this.kind = kind;
        this.label = label;
        this.icon = icon;
        this.matched = matched;
        this.item = item;
    }

    public static String getKindLabel(Resources res, FeatureKind kind) {
        return kind.toString();
    }

    public final void addChild(ListNode child) {
        children.add(child);
    }

    public final void addChildren(List nodes) {
        children.addAll(nodes);
    }

    /**
     * The id of the task, profile or plugin the node stands for, else -1.
     */
    public final int getId() {
        if (item instanceof Task)
            return ((Task) item).getTaskId();
        if (item instanceof TaskerProfile)
            return ((TaskerProfile) item).getId();
        if (item instanceof Integer)
            return (Integer) item;
        return -1;
    }
}
