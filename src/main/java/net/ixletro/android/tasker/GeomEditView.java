/*
 * Holds x, y, width and height for each orientation in geom, and shows one orientation's numbers
 * at a time in four number fields placed after a toggle button. Values come in from a Scene or a
 * SceneElementBase, are shown by setUIFromOri or setInitOri, and go back out through
 * setSceneGeometry or setElementGeometry. The fields and geom drift apart while the user types.
 * readUi copies the shown orientation's fields into geom, so it has to run before switching
 * orientation or writing the numbers out.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits the geometry of a scene (width, height) or of an element (also x, y), one set per
 * orientation. The button switches the orientation shown; readUi keeps what was typed.
 */
final class GeomEditView extends LinearLayout implements View.OnClickListener
{
	/**
	 * These index each geom row and the fields array alike, so fields[i] shows geom[shown][i].
	 */
	private static final int X = 0, Y = 1, W = 2, H = 3;

	// [orientation][x, y, width, height]
	private final int [][] geom = new int[2][4];
	private final EditText [] fields = new EditText[4];
	private final Button oriButton;
	private Orientation shown = Orientation.Port;
	private Orientation initOri = Orientation.Port;

	GeomEditView(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		oriButton = new Button(context);
		oriButton.setOnClickListener(this);
		addView(oriButton);
		for (int i = 0; i < fields.length; i++)
		{
			fields[i] = new EditText(context);
			fields[i].setInputType(InputType.TYPE_CLASS_NUMBER);
			addView(fields[i], new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	final void setWantPosition(boolean want)
	{
		fields[X].setVisibility(want ? VISIBLE : GONE);
		fields[Y].setVisibility(want ? VISIBLE : GONE);
	}

	/**
	 * Only width and height are set here; x and y keep their old values, and the fields are not
	 * refreshed until setUIFromOri or setInitOri runs.
	 */
	final void setGeomFromScene(Scene scene)
	{
		for (Orientation o : Orientation.values())
		{
			geom[o.ordinal()][W] = scene.getWidthForOrientation(o);
			geom[o.ordinal()][H] = scene.getHeightForOrientation(o);
		}
	}

	final void setGeomFromElement(SceneElementBase element)
	{
		for (Orientation o : Orientation.values())
		{
			int [] g = geom[o.ordinal()];
			g[X] = element.getLayoutX(o);
			g[Y] = element.getLayoutY(o);
			g[W] = element.getLayoutWidth(o);
			g[H] = element.getLayoutHeight(o);
		}
	}

	final void setWidthFromScene(Scene scene)
	{
		// Typed numbers are saved first, because setUIFromOri below rewrites every field from
		// geom.
		readUi();
		for (Orientation o : Orientation.values())
			geom[o.ordinal()][W] = scene.getWidthForOrientation(o);
		setUIFromOri(shown);
	}

	final void setHeightFromScene(Scene scene)
	{
		readUi();
		for (Orientation o : Orientation.values())
			geom[o.ordinal()][H] = scene.getHeightForOrientation(o);
		setUIFromOri(shown);
	}

	final void setUIFromOri(Orientation o)
	{
		shown = o;
		// Example: with initOri Land, the button reads "Port" while portrait is shown and "Land *"
		// while landscape is shown.
		oriButton.setText((o == initOri) ? o.name() + " *" : o.name());
		for (int i = 0; i < fields.length; i++)
			fields[i].setText(String.valueOf(geom[o.ordinal()][i]));
	}

	// the orientation of the screen now, marked on the button
	final void setInitOri(Orientation o)
	{
		initOri = o;
		setUIFromOri(shown);
	}

	// keeps the numbers typed for the orientation shown; a field that is not a number is left
	final void readUi()
	{
		for (int i = 0; i < fields.length; i++)
		{
			Integer v = FileUtil.parseInteger(FileUtil.getText(fields[i]));
			if (v != null)
				geom[shown.ordinal()][i] = v.intValue();
		}
	}

	final int getWidth(Orientation o) { return geom[o.ordinal()][W]; }

	final int getHeight(Orientation o) { return geom[o.ordinal()][H]; }

	/**
	 * This writes geom, not the fields, so call readUi first if unsaved typing should be included.
	 */
	final void setSceneGeometry(Scene scene)
	{
		for (Orientation o : Orientation.values())
		{
			scene.setWidthForOrientation(o, getWidth(o));
			scene.setHeightForOrientation(o, getHeight(o));
		}
	}

	final void setElementGeometry(SceneElementBase element)
	{
		for (Orientation o : Orientation.values())
		{
			int [] g = geom[o.ordinal()];
			element.setLayoutX(o, g[X]);
			element.setLayoutY(o, g[Y]);
			element.setLayoutWidth(o, g[W]);
			element.setLayoutHeight(o, g[H]);
		}
	}

	@Override
	public void onClick(View view)
	{
		// Without readUi here, the numbers typed for the orientation being left would be lost.
		readUi();
		setUIFromOri(Scene.otherOrientation(shown));
	}
}
