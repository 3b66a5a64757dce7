/*
 * Edits a scene taken from the data store's editable copy, fitted to the screen, by drawing one
 * framed TextView per element inside a scrolling FrameLayout, each placed by its margins and
 * tagged with its element index. Touches move or resize an element in place; a short tap or a menu
 * choice packs the element, or the scene's properties, into an intent for SceneEditElement, and
 * onActivityResult writes the returned element back. Each change to the element list calls
 * showElements, which rebuilds every box, so the tags keep matching the current indexes. Back
 * saves the data store and returns RESULT_OK.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The editor of a whole scene, opened with the scene's name in "sc". Each element shows as a
 * framed box: drag it to move it, drag its bottom right corner to resize it, tap it to edit it
 * in SceneEditElement, long press it to delete it. The menu adds elements and edits the scene's
 * properties. Back saves the data store.
 */
public class SceneEdit extends Activity implements View.OnTouchListener, View.OnLongClickListener
{
	/**
	 * Request codes that tell onActivityResult whether an element or the scene's properties came
	 * back.
	 */
	private static final int EDIT_ELEMENT = 1;
	private static final int EDIT_PROPERTIES = 2;
	private static final int MENU_ADD = 1, MENU_PROPERTIES = 2;
	// how near the bottom right corner, in pixels, a drag resizes instead of moving
	private static final int RESIZE_CORNER = 32;

	private DataStore data;
	private Scene scene;
	private FrameLayout stage;
	/**
	 * Index of the element last sent to the element editor, -1 before any; onActivityResult checks
	 * it against the element count before using it.
	 */
	private int editing = -1;
	/**
	 * Raw screen position of the last touch step; it is reset after each applied move, so dx and
	 * dy are increments since the previous step, not since the press.
	 */
	private float downX, downY;
	private boolean resizing, dragged;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		data = DataStore.getForEditing(this);
		scene = data.getScene(getIntent().getStringExtra("sc"));
		if (scene == null)
		{
			TaskerLog.logError("SE", "no scene " + getIntent().getStringExtra("sc"));
			finish();
			return;
		}
		setTitle(scene.getName());
		// edited in the screen's orientation, as SceneEditElement does; a new scene gets its size
		scene.setOrientationFromRotation(getResources().getConfiguration().orientation);
		scene.fitScreenSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		stage = new FrameLayout(this);
		ScrollView scroller = new ScrollView(this);
		scroller.addView(stage);
		setContentView(scroller);
		showElements();
	}

	private void showElements()
	{
		stage.removeAllViews();
		// The minimum size makes the stage span the whole scene even when no element reaches its
		// right or bottom edge, so the scroll view can reach all of it.
		stage.setMinimumWidth(scene.getWidth());
		stage.setMinimumHeight(scene.getHeight());
		for (int i = 0; i < scene.getElementCount(); i++)
		{
			SceneElementBase e = scene.getElementAt(i);
			TextView box = new TextView(this);
			box.setText(e.getName());
			GradientDrawable frame = new GradientDrawable();
			frame.setStroke(2, Color.GRAY);
			box.setBackground(frame);
			// The tag is the only link from a box back to its element, used by the touch and
			// long-click handlers.
			box.setTag(Integer.valueOf(i));
			box.setOnTouchListener(this);
			box.setOnLongClickListener(this);
			stage.addView(box, layoutFor(e));
		}
	}

	private static FrameLayout.LayoutParams layoutFor(SceneElementBase e)
	{
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(e.getWidth(), e.getHeight());
		lp.leftMargin = e.getX();
		lp.topMargin = e.getY();
		return lp;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		SceneElementBase e = scene.getElementAt(((Integer) view.getTag()).intValue());
		// Computed before the switch; on ACTION_DOWN these hold distances from the previous
		// gesture and are not used.
		float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			dragged = false;
			// getX and getY are relative to the box: with a 32 pixel corner, a 100 by 50 box
			// resizes when the press lands right of x 68 and below y 18, and moves otherwise.
			resizing = event.getX() > view.getWidth() - RESIZE_CORNER && event.getY() > view.getHeight() - RESIZE_CORNER;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts once the summed movement passes 32 / 4 = 8 pixels; after that every
			// move step applies, and the pending long press is cancelled so a drag never opens the
			// delete dialog.
			if (dragged || Math.abs(dx) + Math.abs(dy) > RESIZE_CORNER / 4)
			{
				dragged = true;
				view.cancelLongPress();
				if (resizing)
				{
					// Sizes are kept at 1 pixel or more and positions at 0 or more, so a box
					// cannot be dragged past the stage's top or left edge.
					e.setWidth(Math.max(1, e.getWidth() + (int) dx));
					e.setHeight(Math.max(1, e.getHeight() + (int) dy));
				}
				else
				{
					e.setX(Math.max(0, e.getX() + (int) dx));
					e.setY(Math.max(0, e.getY() + (int) dy));
				}
				downX = event.getRawX();
				downY = event.getRawY();
				view.setLayoutParams(layoutFor(e));
			}
			// Moves are consumed here; the other actions return false so the view's own touch
			// handling still runs and can detect the long press.
			return true;
		case MotionEvent.ACTION_UP:
			// A tap is a press that did not drag and ended before the long-press timeout; longer
			// presses are left to onLongClick.
			if (!dragged && event.getEventTime() - event.getDownTime() < android.view.ViewConfiguration.getLongPressTimeout())
				editElement(((Integer) view.getTag()).intValue());
			break;
		}
		return false;
	}

	@Override
	public boolean onLongClick(final View view)
	{
		// The index is fixed when the dialog opens and used when delete is pressed.
		final int index = ((Integer) view.getTag()).intValue();
		new AlertDialog.Builder(this).setTitle(scene.getElementAt(index).getName())
			.setPositiveButton(R.string.sceneedit_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					scene.removeElementAt(index);
					showElements();
				}
			})
			.setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}

	private void editElement(int index)
	{
		editing = index;
		open(scene.getElementAt(index), EDIT_ELEMENT);
	}

	private void open(SceneElementBase e, int request)
	{
		// The element and the whole scene go to the editor packed as bundles; changes only come
		// back through the result handled in onActivityResult.
		startActivityForResult(new Intent(this, SceneEditElement.class)
				.putExtra("el", e.packState(0).toBundle())
				.putExtra("sc", scene.toStorable(0).toBundle()), request);
	}

	private void addElement(ElementType type)
	{
		SceneElementBase e = SceneElementBase.create(this, type);
		// The new element is named from its type's display name through the scene's
		// uniqueElementName.
		e.setName(scene.uniqueElementName(SceneElementBase.typeName(getResources(), type)));
		// Each orientation gets its own default size, derived from the scene's width and height in
		// that orientation.
		for (Orientation o : Orientation.values())
		{
			e.setLayoutWidth(o, e.defaultWidthFor(scene.getWidthForOrientation(o)));
			e.setLayoutHeight(o, e.defaultHeightFor(scene.getHeightForOrientation(o)));
		}
		scene.addElement(e);
		showElements();
		// The new element is last in the list, so the editor opens on it straight away.
		editElement(scene.getElementCount() - 1);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent intent)
	{
		// A cancelled or empty result leaves the scene unchanged.
		if (result != RESULT_OK || intent == null)
			return;
		SceneElementBase e = SceneElementBase.fromPacked(new PackedData(intent.getBundleExtra("el")));
		// The properties result replaces the scene's properties; a "gm" extra, when present, also
		// resizes the scene through applySizeFromString.
		if (request == EDIT_PROPERTIES)
		{
			scene.setProps((PropertiesElement) e);
			if (intent.hasExtra("gm"))
				scene.applySizeFromString(intent.getStringExtra("gm"));
		}
		else if (request == EDIT_ELEMENT && editing >= 0 && editing < scene.getElementCount())
			scene.setElement(editing, e);
		showElements();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_ADD, 0, R.string.sceneedit_add);
		menu.add(0, MENU_PROPERTIES, 0, R.string.button_label_properties);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_PROPERTIES)
			open(scene.getPropsFor(true), EDIT_PROPERTIES);
		else if (item.getItemId() == MENU_ADD)
		{
			// Final so the click listener can pick the type by the chosen position.
			final ElementType [] types = SceneElementBase.visibleTypes();
			String [] names = new String[types.length];
			for (int i = 0; i < types.length; i++)
				names[i] = SceneElementBase.typeName(getResources(), types[i]);
			new AlertDialog.Builder(this).setTitle(R.string.sceneedit_add).setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { addElement(types[which]); }
			}).show();
		}
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		data.save(this);
		setResult(RESULT_OK);
		finish();
	}
}
