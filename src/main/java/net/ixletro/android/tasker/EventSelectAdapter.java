package net.ixletro.android.tasker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the event categories with a name and an icon, and uses the category code as the item id.
 */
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
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        CodeSelectViewHolder codeselectviewholder;
        // Inflates a new row only when there is no view to recycle. The view holder saves repeated
        // view lookups.
        if(view == null)
        {
            view = inflater.inflate(R.layout.codeselect_item, null);
            codeselectviewholder = new CodeSelectViewHolder(this);
            codeselectviewholder.label = (TextView)view.findViewById(R.id.text);
            codeselectviewholder.icon = (ImageView)view.findViewById(R.id.icon);
            EventSelectDialog.setupItemViews(false, false, codeselectviewholder.label, codeselectviewholder.icon);
            view.setTag(codeselectviewholder);
        } else
        {
            codeselectviewholder = (CodeSelectViewHolder)view.getTag();
        }
        int j = EventSpecs.getCategoryCode(i);
        codeselectviewholder.label.setText(EventSpecs.getCategoryName(dialog.activity.getResources(), j));
        codeselectviewholder.icon.setBackgroundResource(ThemeUtil.resolveIcon(dialog.activity, EventSpecs.getCategoryIcon(j)));
        return view;
    }
}
