/*
 * Dialog for picking an event code. It has a category mode backed by EventSelectAdapter and a code
 * mode backed by CodeSelectAdapter. Tapping a category switches to code mode. A tapped or
 * popup-chosen code goes through selectCode, which either shows a message and stays open, or
 * stores the code and dismisses. getSelection stays -1 unless a code is accepted or setSelection
 * is called.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public final class EventSelectDialog extends CodeSelectDialog
{

    private int selection;

    public EventSelectDialog(Activity activity)
    {
        super(activity, ActionCategory.Event);
        selection = -1;
        categoryAdapter = new EventSelectAdapter(this);
        codeAdapter = new CodeSelectAdapter(this, (byte)0);
        listView.setOnItemClickListener(this);
        setMode(true, -1);
    }

    @Override
    public final int getTitleId()
    {
        return 401;
    }

    @Override
    public final int getHintId(int i)
    {
        // Argument 75 gets hint 1663; every other value gets 109.
        return i != 75 ? 109 : 1663;
    }

    @Override
    public final List loadList(String s)
    {
        return EventSpecs.findEvents(s);
    }

    @Override
    public final void setItems(List list)
    {
        ((CodeSelectAdapter)codeAdapter).setItems(list);
    }

    /**
     * true shows the categories; false shows the codes of category code i. An i of -1 or 999 takes
     * the category from the code adapter's current selection, so index 3 becomes
     * getCategoryCode(3). Any other i moves that selection to i's index, keeping the list and
     * heading consistent.
     */
    public final void setMode(boolean flag, int i)
    {
        setCategoryMode(flag);
        if(flag)
        {
            listView.setAdapter(categoryAdapter);
            onCategoriesShown();
        } else
        {
            if(i == -1 || i == 999)
                i = EventSpecs.getCategoryCode(((CodeSelectAdapter)codeAdapter).getSelection());
            else
                ((CodeSelectAdapter)codeAdapter).setSelection(EventSpecs.getCategoryIndex(i));
            listView.setAdapter(codeAdapter);
            setHeading(EventSpecs.getCategoryName(activity.getResources(), i));
        }
        // The plugin info view is visible only in code mode, while the code adapter's size() is
        // 75.
        pluginInfoView.setVisibility(!isCategoryMode() && ((CodeSelectAdapter)codeAdapter).size() == 75 ? View.VISIBLE : View.GONE);
    }

    public final int getSelection()
    {
        return selection;
    }

    @Override
    public final int lookupCode(String s)
    {
        return EventSpecs.getCodeForName(s);
    }

    public final void setSelection(int i)
    {
        selection = i;
    }

    public final void switchMode(boolean flag)
    {
        setMode(flag, -1);
    }

    @Override
    public final void selectCode(int i)
    {
        // Checks run in order, and the first failure returns early: a plugin code must be
        // installed and then available, and a built-in code must be enabled.
        boolean flag = EventSpecs.isPluginCode(i);
        if(flag && !BundleUtil2.isInstalled(ActionCategory.Event, i))
        {
            FileUtil.showError(activity, 200);
            return;
        }
        if(flag && !BundleUtil2.isAvailable(activity.getPackageManager(), ActionCategory.Event, i))
        {
            FileUtil.showError(activity, 347);
            return;
        }
        if(!flag && !EventSpecs.isEnabled(i))
        {
            FileUtil.showMessage(activity, 404);
            // Clears the highlight left on the disabled item.
            View view = listView.getSelectedView();
            if(view != null)
                view.setSelected(false);
            return;
        } else
        {
            selection = i;
            dismiss();
            return;
        }
    }

    @Override
    public final void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        if(adapterview.getAdapter().equals(categoryAdapter))
        {
            int j = EventSpecs.getCategoryCode(i);
            if(j == 75 && BundleUtil2.getPluginCount(ActionCategory.Event) == 0)
                UsageCounter.showTip(activity, 356);
            ((CodeSelectAdapter)codeAdapter).setSelection(i);
            setMode(false, -1);
            return;
        }
        if(((CodeSelectAdapter)codeAdapter).size() == 75)
        {
            showPluginPopup(ActionCategory.Event, i, view, new EventSelectListener(this));
        } else
        {
            int k = (int)codeAdapter.getItemId(i);
            selectCode(k);
        }
    }

    @Override
    public final boolean onKeyDown(int i, KeyEvent keyevent)
    {
        // In event mode it first clears the filter, then returns to the
        // categories, and it does not close the dialog.
        if(i == KeyEvent.KEYCODE_BACK && !isCategoryMode())
        {
            if(isFiltering())
                clearFilter();
            else
                setMode(true, -1);
            return true;
        } else
        {
            return super.onKeyDown(i, keyevent);
        }
    }
}
