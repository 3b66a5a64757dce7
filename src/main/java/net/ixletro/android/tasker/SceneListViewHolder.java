/*
 * Per-row cache of a scene list item's child views, filled once by SceneListAdapter.getView at
 * inflation and found again through the row's tag.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SceneListViewHolder {

  final SceneListAdapter adapter;

  TextView name;
  TextView dimWidth;
  TextView dimHeight;
  ImageView problemIcon;
  ImageView lockIcon;
  TextView times;
  LinearLayout listItem;
  View dragMargin;

  SceneListViewHolder(SceneListAdapter a) {
    adapter = a;
  }
}
