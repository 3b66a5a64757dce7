/*
 * List adapter that shows the scenes from a DataStore, one row each, with name, size, error and
 * lock indicators. setScenes replaces the list and records whether the sort is the user order,
 * which getView reads to size the drag margin. release nulls the inflater, prefs and list, so no
 * count, item or view call may follow it. Rows are recycled through a SceneListViewHolder kept in
 * each row view's tag, so the findViewById lookups run only when a row is first inflated.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class SceneListAdapter
  extends BaseListAdapter {

  /**
   * True only when the last setScenes call used SceneSort.User; every getView call reads it for
   * the drag margin.
   */
  private boolean userScenesOnly;
  /**
   * Starts empty so getCount is zero before setScenes; setScenes replaces the whole list rather
   * than editing it.
   */
  private List scenes = new ArrayList();
  private LayoutInflater inflater;
  private SharedPreferences prefs;

  public SceneListAdapter(Context ctx) {
    super(ctx, "SceneListAdapter");
    inflater = LayoutInflater.from(ctx);
    prefs = FileUtil.getPrefs(ctx);
  }

  @Override
  public final void release() {
    super.release();
    inflater = null;
    prefs = null;
    scenes = null;
  }

  public final void setScenes(DataStore dataStore,
                              int align, SceneSort sort) {
    // Recorded before the list is swapped and observers are notified, so the redraw that follows
    // sees the matching flag.
    userScenesOnly = sort == SceneSort.User;
    scenes = dataStore.listScenesSorted(align, sort, true);
    notifyDataSetChanged();
  }

  @Override
  public final int getCount() {
    return scenes.size();
  }

  @Override
  public final Object getItem(int pos) {
    return scenes.get(pos);
  }

  @Override
  public final long getItemId(int pos) {
    // Ids are positions, so an item's id changes whenever setScenes reorders the list.
    return pos;
  }

  @Override
  public final View getView(int pos, View cv, ViewGroup parent) {
    SceneListViewHolder sceneView;

    // A null convert view means no recycled row: a new row is inflated and its child views are
    // cached in a holder stored as its tag. Otherwise the holder comes back from the tag with no
    // lookups.
    if (cv == null) {
      cv =
        inflater.inflate(R.layout.scene_list_item, null);

      sceneView = new SceneListViewHolder(this);

      sceneView.name =
        (TextView) cv.findViewById(R.id.name);
      sceneView.dimWidth =
        (TextView) cv.findViewById(R.id.dim_width);
      sceneView.dimHeight =
        (TextView) cv.findViewById(R.id.dim_height);

      sceneView.times =
        (TextView) cv.findViewById(R.id.times);

      sceneView.problemIcon =
        (ImageView) cv.findViewById(R.id.problem_icon);

      sceneView.lockIcon =
        (ImageView) cv.findViewById(R.id.icon_lock);

      sceneView.listItem =
        (LinearLayout) cv.findViewById(R.id.list_item);

      sceneView.dragMargin =
        cv.findViewById(R.id.drag_margin);

      cv.setTag(sceneView);
    } else {
      sceneView = (SceneListViewHolder) cv.getTag();
    }

    // drag margin depends on the user sort order and the list width
    ContextInfo.setDragMargin(ctx, sceneView.dragMargin,
                          userScenesOnly, parent.getWidth(), 50,
                          ThemeUtil.getListLayoutPref(ctx));

    styleListItem(pos, sceneView.listItem);

    // Positions index the list from the last setScenes call.
    final Scene scene = (Scene) scenes.get(pos);

    scene.getButtonNames(FileUtil.getDisplayInfo(ctx));
    // A scene without a size in its current orientation is toggled to the other before display,
    // which changes the scene object itself; the width and height shown below come after this toggle.
    if (!scene.hasCurrentSize())
      scene.toggleOrientation();

    sceneView.name.setText(ColorUtil
                             .formatName(ctx,
                                                          scene.getName()));

    // Scenes that tasks have created are shown green; the others use the primary text
    // colour.
    sceneView.name.setTextColor(ThemeUtil
                                  .getAttrColour(ctx,
                                                                 SceneManager
                                                                   .exists(scene
                                                                        .getName())
                                                                   ? R
                                                                   .attr
                                                                   .colourGreen
                                                                   : android
                                                                   .R
                                                                   .attr
                                                                   .textColorPrimary));

    sceneView.dimWidth.setText(String.valueOf(scene
                                                .getWidth()));

    sceneView.dimHeight.setText(String.valueOf(scene
                                                 .getHeight()));

    // GONE rather than INVISIBLE, so a scene without errors takes no space for the icon and the
    // row reflows.
    sceneView.problemIcon.setVisibility(scene
                                          .hasErrors() ? View
                                                    .VISIBLE : View
                                                                 .GONE);

    // The lock icon reflects both the locked and the protected state, drawn in the permission
    // colour and size.
    Permissions.setLockIcon(ctx, sceneView.lockIcon, scene
                                             .isLocked(), scene
                                                     .isProtected(), Permissions
                                                             .getLockColour(ctx),
                                                           Permissions
                                                             .getLockSize());

    // Applied on every bind, not only at inflation, so recycled rows pick up the current text
    // preferences too.
    ThemeUtil.applyTextPrefs(prefs, sceneView.name);
    ThemeUtil.applyTextPrefs(prefs, sceneView.dimWidth);
    ThemeUtil.applyTextPrefs(prefs, sceneView.dimHeight);

    // Read after the preferences above are applied, so the times field scales from the dimension
    // text's final size rather than the layout default.
    sceneView
      .times.setTextSize(FileUtil.smallTextSize((int) sceneView.dimHeight.getTextSize()));

    return cv;
  }
}
