package net.ixletro.android.tasker;

import android.view.View;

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
        // the hint keeps its layout space when hidden
        edit.hintView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
    }
}
