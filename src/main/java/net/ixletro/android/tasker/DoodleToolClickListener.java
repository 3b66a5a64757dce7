/*
 * On click, selects the tool and sets the canvas paint to match. Tool 0 disables the stroke and
 * fill buttons, enters erase mode and resets the paint to a round clearing stroke. Any other tool
 * chosen while erasing re-enables those buttons and leaves erase mode. The paint colour is then
 * taken from the tool's colour slot.
 */
package net.ixletro.android.tasker;

import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.view.View;

final class DoodleToolClickListener
    implements android.view.View.OnClickListener
{

    final DoodleEdit edit;
    final int tool;

    DoodleToolClickListener(DoodleEdit edit, int i)
    {
        this.edit = edit;
        tool = i;
    }

    @Override
    public final void onClick(View view)
    {
        DoodleEdit.selectTool(edit, tool);
        Paint paint = edit.canvas.getPaint();
        // tool 0 is the eraser
        if(tool == 0)
        {
            UsageCounter.record(edit, 0, 53, 1);
            edit.strokeButton.setEnabled(false);
            edit.fillButton.setEnabled(false);
            edit.canvas.enterEraseMode();
            paint.reset();
            // The eraser is four units wider than the typed width: 6 gives 10.
            int i = Integer.parseInt(edit.widthText.getText().toString()) + 4;
            paint.setStrokeWidth(i);
            DoodleEdit.showStrokeWidth(edit, i);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
        } else
        if(edit.canvas.isErasing())
        {
            edit.strokeButton.setEnabled(true);
            edit.fillButton.setEnabled(true);
            edit.canvas.exitEraseMode();
            DoodleEdit.showStrokeWidth(edit, (int)edit.canvas.getPaint().getStrokeWidth());
        }
        int j = ColorUtil2.parseColor(edit.colours[tool]);
        paint.setColor(j);
    }
}
