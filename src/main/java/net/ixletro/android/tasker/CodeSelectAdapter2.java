/*
 * List adapter over the action groups in ActionSpecs, for a CodeSelectDialog. Each row position
 * maps to a group code, and that code supplies the row's name, id and themed icon. Rows are
 * inflated once and then recycled through an ItemHolder kept in the view tag.
 */
package net.ixletro.android.tasker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class CodeSelectAdapter2 extends BaseAdapter
{
    private LayoutInflater inflater;
    final CodeSelectDialog host;
    public CodeSelectAdapter2(final CodeSelectDialog host)
    {
        this.host = host;
        inflater = LayoutInflater.from(this.host.activity);
    }

    @Override
    public final int getCount()
    {
        // The count is the last group index itself, so positions run from 0 to that index minus
        // one.
        return ActionSpecs.getLastGroupIndex();
    }

    @Override
    public final Object getItem(final int position)
    {
        final int code = ActionSpecs.getGroupCode(position);
        return ActionSpecs.getGroupName(host.activity.getResources(), code);
    }

    @Override
    public final long getItemId(final int position)
    {
        // The id is the group code, not the position.
        return ActionSpecs.getGroupCode(position);
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.codeselect_item, null);
            final ItemHolder viewHolder = new ItemHolder(this);
            viewHolder.text = (TextView) convertView.findViewById(R.id.text);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            // Row views are set up once, when they are inflated; the data for each position is set
            // below on every call.
            CodeSelectDialog.setupItemViews(false, true, viewHolder.text, viewHolder.icon);
            convertView.setTag(viewHolder);
        }
        // A recycled view must carry an ItemHolder tag, which holds only while every row comes
        // from this method.
        final ItemHolder holder = (ItemHolder) convertView.getTag();

        final int code = ActionSpecs.getGroupCode(position);
        holder.text.setText(ActionSpecs.getGroupName(host.activity.getResources(), code));
        holder.icon.setBackgroundResource(ThemeUtil.getThemeResource(host.activity,
                ActionSpecs.getGroupIcon(code)));

        return convertView;
    }

}
