/*
 * Supplies the event dialog's category list: one row per position from 0 to
 * EventSpecs.getMaxCategoryIndex(), each showing the category's name and themed icon. Positions
 * map to category codes through getCategoryCode, and that code, not the position, is the item id.
 */
package net.ixletro.android.tasker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class EventSelectAdapter extends BaseAdapter
{

    final EventSelectDialog dialog;
    private LayoutInflater inflater;

    public EventSelectAdapter(EventSelectDialog selectDialog)
    {
        dialog = selectDialog;
        inflater = LayoutInflater.from(selectDialog.activity);
    }

    @Override
    public final int getCount()
    {
        return EventSpecs.getMaxCategoryIndex() + 1;
    }

    @Override
    public final Object getItem(int i)
    {
        int j = EventSpecs.getCategoryCode(i);
        return EventSpecs.getCategoryName(dialog.activity.getResources(), j);
    }

    @Override
    public final long getItemId(int i)
    {
        return EventSpecs.getCategoryCode(i);
    }

    @Override
    public final View getView(int i, View view, ViewGroup parent)
    {
        CodeSelectViewHolder holder;
        if(view == null)
        {
            // Each new row is inflated once, and its views are cached in a holder stored as the
            // tag. Recycled rows then skip findViewById and setupItemViews.
            view = inflater.inflate(R.layout.codeselect_item, null);
            holder = new CodeSelectViewHolder(this);
            holder.label = (TextView)view.findViewById(R.id.text);
            holder.icon = (ImageView)view.findViewById(R.id.icon);
            EventSelectDialog.setupItemViews(false, false, holder.label, holder.icon);
            view.setTag(holder);
        } else
        {
            holder = (CodeSelectViewHolder)view.getTag();
        }
        // Text and icon are set on every call, because a recycled row still shows its previous
        // category.
        int j = EventSpecs.getCategoryCode(i);
        holder.label.setText(EventSpecs.getCategoryName(dialog.activity.getResources(), j));
        holder.icon.setBackgroundResource(ThemeUtil.resolveIcon(dialog.activity, EventSpecs.getCategoryIcon(j)));
        return view;
    }
}
