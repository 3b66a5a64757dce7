package net.ixletro.android.tasker;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the text and icon views of one action group row, kept in the row's tag.
 */
final class ItemHolder
{
    final CodeSelectAdapter2 owner;

    TextView text;
    ImageView icon;

    ItemHolder(CodeSelectAdapter2 owner)
    {
        this.owner = owner;
    }
}
