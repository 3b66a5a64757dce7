/*
 * A dialog fragment that shows a message or a text input with up to three buttons and reports the
 * outcome to a Handler. Factory methods store the title, text, button labels and a set of flag
 * bits in the fragment's argument Bundle. onCreateDialog later reads them back to build the view
 * and the AlertDialog. Button listeners and onCancel turn user actions into handler messages: code
 * 0 for positive with the text, 1 for negative, 2 for neutral with the text, and 99 for cancel.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog extends BaseDialog {
    public PromptDialog() {
    }

    public PromptDialog(final Handler handler) {
        super(handler);
    }

    /**
     * A resource id of -1 means that part is left out: the title or button label becomes null and
     * is not added. Other ids are resolved to strings before delegating to newInstance.
     */
    public static PromptDialog createDialog(final Context context, final Handler handler, final int title, final String text, final int button1, final int button2, final int button3, final int flags) {
        final String titleText = (title == -1) ? null : ResourceUtil.getString(context, title, new Object[0]);
        final String button1Text = (button1 == -1) ? null : ResourceUtil.getString(context, button1, new Object[0]);
        final String button2Text = (button2 == -1) ? null : ResourceUtil.getString(context, button2, new Object[0]);
        final String button3Text = (button3 == -1) ? null : ResourceUtil.getString(context, button3, new Object[0]);
        return newInstance(handler, titleText, text, button1Text, button2Text, button3Text, flags);
    }

    public static PromptDialog newInstance(final Handler handler, final String title, final String text, final String button1, final String button2, final String button3, final int flags) {
        // A null handler is replaced with a DefaultHandler, so the base dialog is never given a
        // null handler.
        final PromptDialog frag = new PromptDialog((handler == null) ? new DefaultHandler() : handler);
        Bundle args = new Bundle();
        // The title is stored even when null. The other optional entries are added only when
        // present, and the button helpers and createInputView treat an absent key as "don't show
        // it".
        args.putString("title", title);
        if (text != null) {
        	args.putString("text", text);
        }
        args.putInt("flags", flags);
        if (button1 != null) {
        	args.putString("pos", button1);
        }
        if (button2 != null) {
        	args.putString("neg", button2);
        }
        if (button3 != null) {
        	args.putString("neut", button3);
        }
        frag.setArguments(args);
        return frag;
    }

    public static void showText(final Activity activity, final Handler handler, final String text) {
    	// Shows a message with OK and Cancel buttons, no title, no neutral button and flags 0. The
    	// text is therefore shown read-only, without HTML or links.
    	final PromptDialog promptDialog = createDialog(activity, handler, -1, text, R.string.button_label_ok, R.string.button_label_cancel, -1, 0);
        promptDialog.show(activity);
    }

    public static void showResource(final Activity activity, final Handler handler, final int resource) {
        final String text = ResourceUtil.getString(activity, resource, new Object[0]);
        final PromptDialog promptDialog = createDialog(activity, handler, -1, text, R.string.button_label_ok, R.string.button_label_cancel, -1, 0);
        promptDialog.show(activity);
    }

    public static void showTitled(final Activity activity, final Handler handler, final int resource, final String text) {
        final PromptDialog promptDialog = createDialog(activity, handler, -1, text, R.string.button_label_ok, R.string.button_label_cancel, -1, 0);
        promptDialog.show(activity);
    }

    /**
     * Reads the flag bits stored by newInstance, so arguments must already be set.
     */
    int getFlags() {
    	return this.getArguments().getInt("flags");
    }

	/**
	 * Adds the negative button only when a "neg" label was stored. Its click is handled by
	 * ConfirmClickListener.
	 */
	protected final void addNegativeButton(final Builder alertDialogBuilder) {
	    final String buttonText = getArguments().getString("neg");
	    final ConfirmClickListener confirmClickListener = new ConfirmClickListener(this);
	    if (buttonText != null) {
	        alertDialogBuilder.setNegativeButton(buttonText, confirmClickListener);
        }
	}

    protected final void addPositiveButton(final Builder alertDialogBuilder, final android.content.DialogInterface.OnClickListener listener) {
    	final String buttonText = getArguments().getString("pos");
    	if (buttonText != null) {
    		alertDialogBuilder.setPositiveButton(buttonText, listener);
        }
    }

	protected final void applyTitle(final Builder alertDialogBuilder) {
		final String title = getArguments().getString("title");
		if (title != null) {
			alertDialogBuilder.setTitle(title);
        }
	}

    /**
     * Flag 0x20 passes the view to FileUtil.configureEditText. The cast requires flag 0x1 too, so
     * that the view is an EditText.
     */
    protected final void configureInput(final TextView view) {
		final Activity activity = getActivity();
	    final int flags = getFlags();
	 	final boolean shareTextField = (flags & 0x20) > 0;
	    if (shareTextField) {
	        FileUtil.configureEditText(activity, (EditText) view, true, -1, -1L);
	    }
	}

    /**
     * Builds the dialog's body from the arguments: an EditText when flag 0x1 is set, otherwise a
     * read-only TextView. The other bits choose left alignment (0x200), HTML rendering (0x4),
     * auto-links (0x2), keyboard type, password masking (0x800), multi-line input (0x10) and
     * select-all (0x8).
     */
    protected final TextView createInputView() {
        final Activity activity = getActivity();
        final Bundle args = getArguments();
        final String text = args.getString("text");
	    final int flags = args.getInt("flags");
	    final boolean isInput = (flags & 0x1) > 0;
        final TextView view = isInput ? new EditText(activity) : new TextView(activity);
        // input should be left aligned
        final boolean emphasise = (flags & 0x200) > 0;
        if (emphasise) {
        	view.setGravity(Gravity.LEFT);
        }
        if (isInput) {
            // Typed text is written back into the arguments Bundle under "text", so rebuilding the
            // view shows the latest typed text rather than the original.
            view.addTextChangedListener(new BundleTextWatcher(args));
        }
        if (text != null) {
	        final boolean allowHtml = ((flags & 0x4) > 0);
	        if (allowHtml) {
	            view.setText(Html.fromHtml(text));
	        }
	        else {
	            view.setText(text);
	        }
        }
	    final boolean allowLinks = (flags & 0x2) > 0;
	    if (allowLinks) {
	    	view.setAutoLinkMask(Linkify.ALL);
	    }
        if (args.containsKey("hint")) {
            view.setHint(args.getString("hint"));
        }
	    final int inputType;
	    // Only the first matching bit applies, in this order: 0x1000 number, 0x2000 phone, 0x100
	    // capitalised words, 0x400 all caps, else plain text. With both 0x1000 and 0x2000 set, for
	    // example, the field is numeric.
	    if ((flags & 0x1000) > 0) {
	        inputType = InputType.TYPE_CLASS_NUMBER;
	    }
	    else if ((flags & 0x2000) > 0) {
	        inputType = InputType.TYPE_CLASS_PHONE;
	    }
	    else if ((flags & 0x100) > 0) {
	        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	    }
	    else if ((flags & 0x400) > 0) {
	        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	    }
	    else {
	        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
	    }
	    view.setInputType(inputType);

	    if ((flags & 0x800) > 0) {
	        view.setTransformationMethod(new PasswordTransformation2());
	    }
	    // A stored "selfrom" offset selects from that offset to the end of the text.
	    if (args.containsKey("selfrom")) {
	        ((EditText)view).setSelection(args.getInt("selfrom"), view.length());
	    }
	    // Read-only text may wrap over many lines. Input has single-line mode turned off only when
	    // flag 0x10 is set.
	    if (!isInput) {
	        view.setMaxLines(9999);
	        view.setSingleLine(false);
	    }
	    else {
	    	final boolean multiLine = (flags & 0x10) > 0;
	    	if (multiLine) {
	    		view.setSingleLine(false);
	        }
	        // Select-all takes precedence over a stored selection. With neither, the cursor goes
	        // to the end of the text.
	        final boolean preSelectAll = (flags & 0x8) > 0;
	        if (preSelectAll) {
	        	((EditText) view).selectAll();
	        }
	        else if (!args.containsKey("selfrom")) {
	            ((EditText) view).setSelection(view.length()); // place cursor at end
	        }
	    }
	    return (view);
    }

    protected final LinearLayout wrapInLayout(final TextView view) {
        final LinearLayout layout = new LinearLayout(getActivity());
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        applyPadding(layout, 20);
        return layout;
    }

    /**
     * Builds a handler message with code what. Its data Bundle holds the text under "text" and a
     * whitespace-trimmed copy under "trim_text", so "  abc " also yields "abc". The text must be
     * non-null because trim is called on it.
     */
    protected final Message createMessage(final int what, final String text) {
        final Message message = handler.obtainMessage();
        message.what = what;
        final Bundle data = new Bundle();
        data.putString("text", text);
        final String trimmed = text.trim();
        data.putString("trim_text", trimmed);
        message.setData(data);
        return message;
    }

    public void show(final Activity activity) {
    	showFragment(activity, "textbox");
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling sends code 99 unless flag 0x80 is set.
        if (handler != null && (getFlags() & 0x80) == 0) {
            handler.sendEmptyMessage(99);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The view is created first because the layout and the positive and neutral listeners all
        // hold it and read its text when clicked.
        prepareDialog();

        final TextView view = this.createInputView();
        final Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        applyTitle(alertDialogBuilder);
        alertDialogBuilder.setView(wrapInLayout(view));
        this.configureInput(view);
        addPositiveButton(alertDialogBuilder, new TextConfirmListener(this, view));
        this.addNegativeButton(alertDialogBuilder);
        // The neutral button is added only when a "neut" label was stored.
        final String neutralButtonText = getArguments().getString("neut");
        if (neutralButtonText != null) {
            alertDialogBuilder.setNeutralButton(neutralButtonText, new NeutralClickListener(this, view));
        }
        return (alertDialogBuilder.create());
    }
}
