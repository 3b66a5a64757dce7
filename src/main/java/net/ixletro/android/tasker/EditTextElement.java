/*
 * Wraps an Android EditText as a scene element whose text, input mode (param 7) and maximum length
 * (param 8) come from its params. bind either locks the field or applies the input type, password
 * masking and length filter. It then refreshes the text and, when requestFocusOnBind has set the
 * flag, focuses and selects the text once. bindHandlers attaches a TextChangeWatcher that stores
 * typed text and fires ValueSelected, and detachViews removes that watcher before the base class
 * drops the views.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * EditText element.
 */

public final class EditTextElement extends BaseTextElement implements ActionSerializable
{
	protected static final net.ixletro.android.tasker.ElementDefinition defaultStyle = new ElementDefinition(
			4, 
			1, 938, "sename:1",
			0, 1, 1237, "w:2:?",
			0, 0, 80, "6:160:16",
			0, 0, 879, "0:200:0100",
			0, 1, 1560, "col:1:?",
			0, 1, 1700, "font:1:?",
			0, 0, 1941, "",
			0, 0, 1694, "",
			0, 0, 1419, "1:1000:1000",
			0
			);
		
	private static final int [] propertyIds = new int [] { 890 };

	private static final EventType [] eventTypes = new EventType [] {EventType.ValueSelected};

	public EditTextElement()
	{
		super(ElementType.TEXTEDIT);
		// New fields start with opaque black text and with param 8 at its start value, which bind
		// reads as no length limit.
		setParamText(4, "#FF000000");
		setParamInt(8, getParamStart(8));
	}

	@Override
	protected final ElementDefinition getParamList() { return defaultStyle; }

	private TextWatcher textWatcher = null;
	
	public static void disableEditing(EditText editText)
	{
		// make not editable
		editText.setKeyListener(null);
		editText.setLinksClickable(false);
		editText.setMovementMethod(null);
	}

	public EditTextElement(PackedData bundle)
	{
		super(ElementType.TEXTEDIT, bundle, "EditTextElement", 3);
		// A stored length of 0 is mapped to the start value, so such data also ends up with no
		// length limit.
		if (getParamIndex(8) == 0)
			setParamInt(8, getParamStart(8));
	} 

	public static String getTypeName() { return "EditTextElement"; }

	public static int getTypeVersion() { return 3; }

	@Override
	public final View createView(Context context, int contextType)
	{
		return new EditText(context);
	} 

	@Override
	public final void detachViews()
	{
		if (textWatcher != null)
		{
			EditText editText = (EditText)getDisplay();
			if (editText != null)
			{
				// Any failure here is ignored, so the watcher reference is still cleared and the
				// base detach still runs.
				try { editText.removeTextChangedListener(textWatcher); } catch (Exception e) {}
			}
			textWatcher = null;
		}
		super.detachViews();
	}
	
	@Override
	public final void bind(Context context, ProfileDataSource profileObjectDatasource, int bindContext)
	{
		EditText editText = (EditText)getDisplay();
	    // Bit value 2 in bindContext locks the field; the input mode and length filter are then
	    // not applied.
	    if ((bindContext & 2) > 0)
	    {
	    	// prevent editing
	        disableEditing(editText);
	    }
	    else
        {
			// input mode
			InputType mode = InputType.values()[getParamIndex(7)];

			int inputType = ActionSpecs.toInputType(mode);
			// Multi-line is added on top of whatever type the mode maps to.
			inputType |= android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			editText.setInputType(inputType);

			if (mode == InputType.PassCode)
		    	editText.setTransformationMethod(new PasswordTransformation(this));

			// length
			int maxLength = getParamIndex(8);
			// A value equal to the start means no limit, so an empty filter array clears any
			// earlier length filter; e.g. a value of 50 installs a 50-character LengthFilter.
			InputFilter[] inputFilters = (maxLength == getParamStart(8)) ?
				new InputFilter[0] : new InputFilter[] {new InputFilter.LengthFilter(maxLength)};
			editText.setFilters(inputFilters);
		}
	    
		refreshText(context);

		// One-shot: the flag is cleared after focusing, so later binds leave the selection alone.
		if (hasPendingRemoval(8))
		{
			editText.requestFocus();
	    	editText.selectAll();
	    	clearPendingRemoval(8);
		}
	} 

	public final void setInputMode(InputType mode) { setParamInt(7, mode.ordinal()); } 
	
	@Override
	public final EventType[] getEvents() { return eventTypes; }

	@Override
	public final int[] getArgIndices() { return propertyIds; }

	@Override
	public final String[] getParamValues(Resources res, int argIndex)
	{
		// Index 7 is the input mode, whose choices come from a resource string array; other
		// indices defer to the base class.
		return (argIndex == 7) ?
				ResourceUtil.getStringArray(res, 51) :
					super.getParamValues(res, argIndex);
	}

	// focus and select the text on the next bind
	public final void requestFocusOnBind() { addStateFlags(8); }
	
	@Override
	public final void attachListeners(ElementCallback bcb, FilterRegistry eventFilterState)
	{
		super.setClickHandler((EditText)getDisplay(), eventFilterState, bcb);
	}

	public final EditText getEditText() { return (EditText)getDisplay(); }

	@Override
	public final void bindHandlers(ElementCallback bcb, FilterRegistry filterStateNew)
	{
		EditText editText = (EditText)getDisplay();
		if (editText != null)
		{
			// Removing the old watcher first keeps exactly one watcher attached across repeated
			// calls.
			if (textWatcher != null)
				editText.removeTextChangedListener(textWatcher);
			textWatcher = new TextChangeWatcher(this, filterStateNew, bcb);
			editText.addTextChangedListener(textWatcher);
		}
	}
	
	@Override
	public final String getDisplayName(Context context)
	{
		// While a view exists its live text is used; otherwise the stored text is returned with
		// variables expanded.
		return hasDisplay() ? ((EditText)getDisplay()).getText().toString() : getExpandedText(context, true).toString();
	}

	@Override
	public final View getContentView() { return (EditText)getDisplay(); }
	
	@Override
	public final SceneElementBase copyElement(boolean paramsOnly)
	{
		return new EditTextElement(packState(0));
	}

	@Override
	public final PackedData packState(int flags)
	{
		PackedData data = new PackedData("EditTextElement", 3);
		super.packTo(data, flags);
		return data;
	}
}
