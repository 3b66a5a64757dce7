/*
 * Shows a text field above a list of the given names, and narrows the list each time an edit ends
 * to the names that contain the typed text, ignoring case. Each narrowing builds a fresh adapter
 * and click listener over the same matches list, so a tapped position indexes the list that is on
 * screen.
 */
package net.ixletro.android.tasker;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Finds an item of the main screen's current list by part of its name; a tapped match is
 * selected there.
 */
public final class SearchDialog extends Dialog implements TextWatcher {
    final Main target;
    private final List names;
    private final ListView list;

    public SearchDialog(Main target, List names) {
        super(target);
        this.target = target;
        this.names = names;
        LinearLayout layout = new LinearLayout(target);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText edit = new EditText(target);
        edit.setHint(ResourceUtil.getString(target, 1236));
        edit.addTextChangedListener(this);
        list = new ListView(target);
        layout.addView(edit);
        layout.addView(list);
        setContentView(layout);
        // Runs the filter once before any typing. The empty text is contained in every name, so
        // the list starts with all of them.
        afterTextChanged(edit.getText());
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Both sides are lowered, so typing "wi" matches "WiFi".
        String text = s.toString().toLowerCase();
        List matches = new ArrayList();
        for (Iterator it = names.iterator(); it.hasNext(); ) {
            String name = (String) it.next();
            if (name.toLowerCase().contains(text))
                matches.add(name);
        }
        list.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, matches));
        list.setOnItemClickListener(new MatchItemClickListener(this, matches));
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
