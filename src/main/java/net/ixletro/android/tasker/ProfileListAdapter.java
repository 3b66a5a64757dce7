/*
 * Lists the profiles of one project page as rows. refresh or refreshSort rebuilds the profile list
 * from the DataStore, skipping ids that have no stored profile and sorting unless the project
 * keeps user order. getView then builds a row with a header and one line for each context or task
 * that is present. Taps on a line go to pressListener with the profile position and sub-position,
 * and long taps go to a ProfileLongClickListener.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The profiles of a project page: a header with the name and an on/off switch, then a line for
 * each context (sub-positions 0 on) and for the enter and exit tasks (MAX_ITEMS and MAX_ITEMS + 1).
 */
public final class ProfileListAdapter extends BaseListAdapter {
    static final int MAX_ITEMS = 4;

    ItemPressListener pressListener;
    private final DataStore data;
    private List profiles = new ArrayList();

    public ProfileListAdapter(Context c, DataStore data) {
        super(c, "ProfileListAdapter");
        this.data = data;
    }

    /**
     * The sort comes from the page's project, or User when the page has none; selectedPos stays -1
     * when selectedId is absent, and if an id repeats the last match wins.
     */
    public final void refresh(int page, int selectedId, boolean notify) {
        Project project = data.getProject(page);
        refreshSort(page, project == null ? ProfileSort.User : project.getProfileSort(), notify);
        selectedPos = -1;
        for (int i = 0; i < profiles.size(); i++)
            if (((TaskerProfile) profiles.get(i)).getId() == selectedId)
                selectedPos = i;
    }

    public final void refreshSort(int page, ProfileSort sort, boolean notify) {
        profiles = new ArrayList();
        Project project = data.getProject(page);
        if (project != null)
            for (Iterator it = project.getProfileIds().iterator(); it.hasNext(); ) {
                TaskerProfile p = data.getProfile((Integer) it.next());
                if (p != null)
                    profiles.add(p);
            }
        // An Id sort orders by ascending id, and any other sort that is not User compares labels
        // ignoring case; User keeps the order the project's ids come in.
        if (sort != ProfileSort.User)
            java.util.Collections.sort(profiles, new java.util.Comparator() {
                public int compare(Object a, Object b) {
                    TaskerProfile pa = (TaskerProfile) a, pb = (TaskerProfile) b;
                    return (sort == ProfileSort.Id) ? pa.getId() - pb.getId()
                            : pa.getLabel(ctx.getResources()).compareToIgnoreCase(pb.getLabel(ctx.getResources()));
                }
            });
        // With notify false the list is replaced but attached views are not told until
        // notifyDataSetChanged is called.
        if (notify)
            notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return profiles.size();
    }

    @Override
    public final Object getItem(int pos) {
        return profiles.get(pos);
    }

    @Override
    public final long getItemId(int pos) {
        return ((TaskerProfile) profiles.get(pos)).getId();
    }

    @Override
    public final View getView(final int pos, View view, ViewGroup parent) {
        // The passed-in view is not reused: each call builds new views, and the ProfileRowViews
        // that holds them is set as the container's tag.
        ProfileRowViews row = new ProfileRowViews(this);
        final TaskerProfile profile = (TaskerProfile) profiles.get(pos);
        Resources res = ctx.getResources();

        row.container = new LinearLayout(ctx);
        row.container.setOrientation(LinearLayout.VERTICAL);
        row.header = new LinearLayout(ctx);
        row.nameText = new TextView(ctx);
        row.nameText.setText(profile.getLabel(res));
        row.nameText.setTextSize(20);
        row.header.addView(row.nameText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        row.switchView = new MySwitch(ctx);
        row.switchView.setFocusable(false);
        // The switch is on only when the profile has items and its first item's E flag is set; a
        // toggle passes the new state to setItemsEnabled and marks the profile changed in the
        // DataStore.
        row.switchView.setChecked(profile.getItemTotalCount() > 0 && profile.getItem(0).isFlagE());
        row.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                profile.setItemsEnabled(on);
                data.touchEntity(profile);
            }
        });
        row.header.addView(row.switchView);
        row.container.addView(row.header);
        styleListItem(pos, row.header);

        // Slots 0 to 3 hold the first MAX_ITEMS contexts, slot 4 the enter task (→) and slot 5 the
        // exit task (←), fetched as task 0 and 1 of the profile; with two contexts and only an
        // enter task, slots 0, 1 and 4 get lines.
        row.rowLayouts = new LinearLayout[MAX_ITEMS + 2];
        row.titles = new TextView[MAX_ITEMS + 2];
        for (int i = 0; i < MAX_ITEMS + 2; i++) {
            String text;
            if (i < MAX_ITEMS)
                text = (i < profile.getItemTotalCount()) ? profile.getItem(i).getDisplayName(res) : null;
            else {
                Task task = data.getTaskOfProfile(profile, i - MAX_ITEMS);
                text = (task == null) ? null : ((i == MAX_ITEMS) ? "\u2192 " : "\u2190 ") + task.getLabel();
            }
            // A missing context or task adds no line and leaves its slot null in rowLayouts and
            // titles.
            if (text == null)
                continue;
            row.rowLayouts[i] = new LinearLayout(ctx);
            row.titles[i] = new TextView(ctx);
            row.titles[i].setText(text);
            row.titles[i].setPadding(40, 8, 8, 8);
            row.rowLayouts[i].addView(row.titles[i]);
            // sub holds a fixed copy of i for the click listener, while the long-click listener is
            // given i when it is constructed.
            final int sub = i;
            row.rowLayouts[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (pressListener != null)
                        pressListener.onItemPress(v, pos, sub, false);
                }
            });
            row.rowLayouts[i].setOnLongClickListener(new ProfileLongClickListener(this, pos, i));
            row.container.addView(row.rowLayouts[i]);
        }
        row.container.setTag(row);
        return row.container;
    }
}
