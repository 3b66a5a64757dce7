/*
 * Shows a single-line text field with an OK button as a focusable dropdown under an anchor view.
 * Only the OK click clears cancelled, so any other dismissal, such as a touch outside, leaves it
 * set. The dismiss listener passed to showAt then reads isCancelled and getText.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A small popup at a view that asks for a name; it is cancelled unless its button was pressed.
 */
public final class NameInputPopup extends PopupWindow implements View.OnClickListener {
    private final EditText edit;
    private boolean cancelled = true;

    public NameInputPopup(Context context, String text) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        edit = new EditText(context);
        edit.setSingleLine(true);
        if (text != null)
            edit.setText(text);
        Button ok = new Button(context);
        ok.setText(ResourceUtil.getString(context, R.string.button_label_ok));
        ok.setOnClickListener(this);
        // Width 0 with weight 1 lets the field take whatever width the button leaves.
        layout.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        layout.addView(ok);
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the field can take keyboard input.
        setFocusable(true);
    }

    public final NameInputPopup showAt(View anchor, OnDismissListener listener) {
        setOnDismissListener(listener);
        showAsDropDown(anchor);
        return this;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final String getText() {
        // Leading and trailing spaces are dropped, so a name of spaces alone gives an empty
        // string.
        return edit.getText().toString().trim();
    }

    @Override
    public final void onClick(View view) {
        cancelled = false;
        dismiss();
    }
}
