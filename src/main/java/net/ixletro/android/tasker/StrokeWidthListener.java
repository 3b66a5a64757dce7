/*
 * Applies a chosen stroke width to the doodle canvas paint and shows it in the editor; preview
 * calls do nothing.
 */
package net.ixletro.android.tasker;

final class StrokeWidthListener
    implements ChoiceDialog.ChoiceListener
{

    final DoodleEdit edit;

    StrokeWidthListener(DoodleEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void onChoose(int i)
    {
        edit.canvas.getPaint().setStrokeWidth(i);
        DoodleEdit.showStrokeWidth(edit, i);
    }

    @Override
    public final void onPreview(int i)
    {
    }
}
