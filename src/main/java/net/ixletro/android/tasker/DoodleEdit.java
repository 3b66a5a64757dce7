/*
 * Runs the doodle editor. Tool rows sit above a DoodleCanvas that keeps a base picture plus a list
 * of finished strokes, each a path with its own copy of the paint. Undo and redo move the newest
 * stroke between the strokes and undone lists. Drawing a new stroke empties undone. render
 * flattens the base and the strokes into a bitmap of the canvas size. That bitmap is both what is
 * shown and what Back writes to the element.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The drawing editor of a doodle element: six colour slots (slot 0 is the eraser), stroke or fill
 * paint, a stroke width, undo, redo and clear. Back writes the picture to the element's cache
 * file and returns the element packed in "doodle".
 */
public class DoodleEdit extends Activity implements View.OnClickListener
{
	/**
	 * The same key carries the packed element in the starting intent and in the result.
	 */
	private static final String EXTRA_DOODLE = "doodle";
	/**
	 * The width picker offers every whole width from 0 to this value, so 41 choices.
	 */
	private static final int MAX_STROKE_WIDTH = 40;

	DoodleElement element;
	DoodleCanvas canvas;
	String [] colours = new String[6];
	Button [] colourButtons = new Button[6];
	Button strokeButton, fillButton;
	TextView widthText, hintView;
	/**
	 * Index of the selected colour slot. It starts at 1 so that the first real colour is picked,
	 * not the eraser.
	 */
	private int tool = 1;

	static Intent createIntent(DoodleElement element)
	{
		// Targets this activity by explicit class name within its own package.
		return new Intent().setClassName(DoodleEdit.class.getPackage().getName(), DoodleEdit.class.getName())
				.putExtra(EXTRA_DOODLE, element.packState(0).toBundle());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle packed = getIntent().getBundleExtra(EXTRA_DOODLE);
		element = (packed == null) ? new DoodleElement() : new DoodleElement(new PackedData(packed));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout tools = new LinearLayout(this);
		root.addView(tools);

		// Each slot's colour is copied from the element. Slot 0 is labelled "x" and the rest show
		// their number.
		for (int i = 0; i < colours.length; i++)
		{
			colours[i] = element.getColor(i);
			colourButtons[i] = addButton(tools, (i == 0) ? "x" : String.valueOf(i), new DoodleToolClickListener(this, i));
			colourButtons[i].setOnLongClickListener(new DoodleColourLongClickListener(this, i));
		}

		LinearLayout actions = new LinearLayout(this);
		root.addView(actions);
		strokeButton = addButton(actions, ResourceUtil.getString(this, R.string.doodle_stroke), this);
		fillButton = addButton(actions, ResourceUtil.getString(this, R.string.doodle_fill), this);
		// The width button's label holds the current width, which chooseStrokeWidth reads back as
		// the current choice.
		widthText = addButton(actions, "", new DoodleClickListener(this));
		addButton(actions, ResourceUtil.getString(this, R.string.doodle_undo), new DoodleUndoClickListener(this));
		addButton(actions, ResourceUtil.getString(this, R.string.doodle_redo), new DoodleRedoClickListener(this));
		addButton(actions, ResourceUtil.getString(this, R.string.doodle_clear), new DoodleClearClickListener(this));

		hintView = new TextView(this);
		hintView.setText(R.string.doodle_hint);
		root.addView(hintView);

		// A stored size of 0 or less falls back to the element's default. The canvas and every
		// rendered bitmap use this size.
		int w = element.getWidth() > 0 ? element.getWidth() : element.defaultWidthFor(0);
		int h = element.getHeight() > 0 ? element.getHeight() : element.defaultHeightFor(0);
		canvas = new DoodleCanvas(this, w, h, new VisibilityListener(this));
		canvas.setOnClickListener(new DoodleCanvasClickListener(this));
		root.addView(canvas, new LinearLayout.LayoutParams(w, h));
		setContentView(root);

		// render draws the base only when it is not null, so an element without a picture starts
		// blank.
		canvas.base = element.loadBitmap(this, w, h);
		// The paint starts at width 4, and the label is set to match.
		canvas.getPaint().setStrokeWidth(4);
		showStrokeWidth(this, 4);
		// Clicking the starting slot's button lets its listener run as if the user had picked it.
		colourButtons[tool].performClick();
		new DoodleHandler(this).sendEmptyMessage(0);
	}

	private Button addButton(LinearLayout row, String label, View.OnClickListener listener)
	{
		Button b = new Button(this);
		b.setText(label);
		b.setOnClickListener(listener);
		row.addView(b);
		return b;
	}

	// the stroke and fill buttons set the paint style
	@Override
	public void onClick(View view)
	{
		// Only the stroke and fill buttons use this listener, so any view other than fill means
		// stroke. Finished strokes keep their own paint copy, so only later strokes change.
		canvas.getPaint().setStyle((view == fillButton) ? Paint.Style.FILL : Paint.Style.STROKE);
		strokeButton.setSelected(view == strokeButton);
		fillButton.setSelected(view == fillButton);
	}

	@Override
	public void onBackPressed()
	{
		// Slot colours, possibly changed by the long-click listeners, go back into the element
		// before it is packed.
		for (int i = 0; i < colours.length; i++)
			element.setColor(i, colours[i]);
		// The saved picture is render's output: base plus finished strokes, without any stroke
		// still being drawn.
		element.writeBitmap(canvas.render());
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_DOODLE, element.packState(0).toBundle()));
		finish();
	}

	static void selectTool(DoodleEdit edit, int i)
	{
		// Records the slot and marks only its button as selected.
		edit.tool = i;
		for (int j = 0; j < edit.colourButtons.length; j++)
			edit.colourButtons[j].setSelected(j == i);
	}

	static void showStrokeWidth(DoodleEdit edit, int width)
	{
		edit.widthText.setText(String.valueOf(width));
	}

	// picks the stroke width; the chosen position is the width
	static void chooseStrokeWidth(DoodleEdit edit)
	{
		// Entry i holds the text of i, so a chosen position equals the width it shows.
		String [] widths = new String[MAX_STROKE_WIDTH + 1];
		for (int i = 0; i < widths.length; i++)
			widths[i] = String.valueOf(i);
		ChoiceDialog dialog = new ChoiceDialog(edit, edit.widthText.getText().toString(), widths);
		dialog.setListener(new StrokeWidthListener(edit)).show();
	}

	static void undo(DoodleEdit edit)
	{
		// Moves the newest stroke to undone. It does nothing when there are no strokes.
		edit.canvas.move(edit.canvas.strokes, edit.canvas.undone);
	}

	static void redo(DoodleEdit edit)
	{
		// Redo only works until the next stroke, because addStroke empties undone.
		edit.canvas.move(edit.canvas.undone, edit.canvas.strokes);
	}

	static void clear(DoodleEdit edit)
	{
		// Clear also drops the base picture and both lists, so it cannot be undone.
		edit.canvas.base = null;
		edit.canvas.strokes.clear();
		edit.canvas.undone.clear();
		edit.canvas.redraw();
	}

	/**
	 * The drawing surface: the element's picture, then each stroke with the paint it was drawn
	 * with. A tap without movement draws a dot.
	 */
	static final class DoodleCanvas extends View
	{
		Bitmap base;
		/**
		 * Each entry is an Object[] of {Path, Paint}, and render casts both back.
		 */
		final ArrayList strokes = new ArrayList(), undone = new ArrayList();
		private final int width, height;
		private final VisibilityCallback hint;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * A non-null value marks erase mode and holds a copy of the drawing settings from before
		 * it.
		 */
		private Paint savedPaint = null;
		private Path path;
		private float downX, downY;

		DoodleCanvas(Context context, int w, int h, VisibilityCallback callback)
		{
			super(context);
			width = w;
			height = h;
			hint = callback;
		}

		Paint getPaint() { return paint; }

		boolean isErasing() { return savedPaint != null; }

		// the paint stays the same object; its drawing settings are kept until erasing ends
		void enterEraseMode()
		{
			// The guard keeps a second call from overwriting the saved settings with eraser
			// settings.
			if (savedPaint == null)
				savedPaint = new Paint(paint);
		}

		void exitEraseMode()
		{
			if (savedPaint != null)
			{
				// set copies values into the same Paint object, so anyone holding getPaint sees
				// the restored settings.
				paint.set(savedPaint);
				savedPaint = null;
			}
		}

		void handleClick()
		{
			Path dot = new Path();
			// The dot is placed at the last touch-down point with a radius of half the stroke
			// width, but at least 1. Width 4 gives radius 2, and width 0 or 1 gives radius 1.
			dot.addCircle(downX, downY, Math.max(1f, paint.getStrokeWidth() / 2), Path.Direction.CW);
			Paint p = new Paint(paint);
			// Fill is set on a copy so the shared paint keeps its stroke or fill choice.
			p.setStyle(Paint.Style.FILL);
			addStroke(dot, p);
		}

		void move(ArrayList from, ArrayList to)
		{
			if (!from.isEmpty())
			{
				to.add(from.remove(from.size() - 1));
				redraw();
			}
		}

		private void addStroke(Path p, Paint withPaint)
		{
			strokes.add(new Object[] { p, withPaint });
			// A new stroke ends the redo history.
			undone.clear();
			redraw();
		}

		void redraw()
		{
			// The hint shows only while nothing is drawn: no base picture and no strokes.
			hint.setVisible(base == null && strokes.isEmpty());
			invalidate();
		}

		Bitmap render()
		{
			// A transparent ARGB_8888 bitmap keeps undrawn areas clear in the saved picture.
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmp);
			c.drawColor(Color.TRANSPARENT);
			if (base != null)
				c.drawBitmap(base, 0, 0, null);
			for (int i = 0; i < strokes.size(); i++)
			{
				Object [] s = (Object []) strokes.get(i);
				c.drawPath((Path) s[0], (Paint) s[1]);
			}
			return bmp;
		}

		@Override
		protected void onDraw(Canvas c)
		{
			// Each frame re-renders all finished strokes. The stroke in progress is drawn on top
			// with the live paint, because it has no copy yet.
			c.drawBitmap(render(), 0, 0, null);
			if (path != null)
				c.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX(), y = event.getY();
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				path = new Path();
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (path != null)
					path.lineTo(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				Path done = path;
				path = null;
				// An up event at exactly the down coordinates, or with no path, counts as a click.
				// Otherwise the last point is added and the stroke is stored with a paint copy, so
				// later paint changes leave it alone.
				if (done == null || (x == downX && y == downY))
					performClick();
				else
				{
					done.lineTo(x, y);
					addStroke(done, new Paint(paint));
				}
				break;
			}
			// Returning true keeps the view receiving the move and up events of the gesture.
			return true;
		}
	}
}
