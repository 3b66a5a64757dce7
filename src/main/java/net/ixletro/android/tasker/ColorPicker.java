/*
 * Shows a dialog with four 0–255 sliders for alpha, red, green and blue, seeded from the starting
 * colour in the arguments, above a swatch that follows them as they move. OK packs the slider
 * values back into one colour and sends it to the handler.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a colour with alpha, red, green and blue sliders over a swatch. OK sends message 0 with
 * the colour under "colour" to the handler.
 */
public final class ColorPicker extends BaseDialog implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Ordered alpha, red, green, blue, the same order as the arguments of Color.argb.
	 */
	private final SeekBar[] bars = new SeekBar[4];
	private View swatch;

	public ColorPicker()
	{
	}

	private ColorPicker(Handler handler)
	{
		super(handler);
	}

	public static ColorPicker create(Activity activity, Handler handler, int colour)
	{
		// The colour goes into the arguments bundle so that onCreateDialog can read it back
		// whenever the dialog is built.
		ColorPicker picker = new ColorPicker(handler);
		Bundle args = new Bundle();
		args.putInt("colour", colour);
		picker.setArguments(args);
		return picker;
	}

	public final void show(Activity activity)
	{
		showFragment(activity, "colour");
	}

	private int colour()
	{
		// For example, sliders at 255, 255, 0 and 0 give opaque red, 0xFFFF0000.
		return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
	}

	@Override
	public final Dialog onCreateDialog(Bundle icicle)
	{
		prepareDialog();
		Activity activity = getActivity();
		int start = getArguments().getInt("colour");
		int[] parts = { Color.alpha(start), Color.red(start), Color.green(start), Color.blue(start) };
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		applyPadding(layout, 8);
		swatch = new View(activity);
		layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
		for (int i = 0; i < bars.length; i++)
		{
			bars[i] = new SeekBar(activity);
			bars[i].setMax(255);
			bars[i].setProgress(parts[i]);
			// The listener is attached after setProgress, so building the bars does not call
			// colour() while later bars are still null.
			bars[i].setOnSeekBarChangeListener(this);
			layout.addView(bars[i]);
		}
		swatch.setBackgroundColor(start);
		return new AlertDialog.Builder(activity)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					// Without a handler, OK only closes the dialog.
					if (handler == null)
						return;
					Message message = handler.obtainMessage(0);
					Bundle data = new Bundle();
					data.putInt("colour", colour());
					message.setData(data);
					handler.sendMessage(message);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		swatch.setBackgroundColor(colour());
	}

	public void onStartTrackingTouch(SeekBar bar) {}

	public void onStopTrackingTouch(SeekBar bar) {}
}
