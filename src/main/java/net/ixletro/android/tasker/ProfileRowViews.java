/*
 * Plain holder for the views of one profile list row, together with the adapter that owns them.
 * The arrays keep views that appear more than once in a row.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ProfileRowViews {

    final ProfileListAdapter owner;

    boolean expanded;
    LinearLayout header;
    LinearLayout container;

    ImageView leftIcon;
    ImageView rightIcon;
    TextView nameText;
    LinearLayout rowLayouts[];
    ImageView icons[];
    TextView titles[];
    TextView extraTexts[];
    ImageView subIcons[];
    TextView subTitles[][];

    LinearLayout subRowLayouts[];
    ImageView checkIcons[];
    ImageView expandIcons[];
    ImageView dragIcons[];
    ImageView lockIcons[];

    MySwitch switchView;

    View divider;

    ProfileRowViews(ProfileListAdapter owner) {
        this.owner = owner;
    }
}
