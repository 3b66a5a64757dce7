package net.ixletro.android.tasker;

final class VisibilityListener
    implements VisibilityCallback
{

    final DoodleEdit edit;

    VisibilityListener(DoodleEdit edit)
    {
        this.edit = edit;
    }

    @Override
    public final void setVisible(boolean flag)
    {
        // The values 0 and 4 are View.VISIBLE and View.INVISIBLE, so the hint keeps its layout
        // space when hidden.
        edit.hintView.setVisibility(flag ? 0 : 4);
    }
}
