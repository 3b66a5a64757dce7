/*
 * Backs a number wheel scene element with a NumberPicker, keeps the chosen number in the value
 * field and reports changes as ValueSelected events. attachListeners installs a
 * ValueChangeListener and a ScrollStateListener, which share pendingValue, scrollState and
 * valueBeforeScroll with this element. A change made while the wheel is idle fires at once, while
 * a change made by scrolling is reported once by ScrollSettleTask after the wheel settles.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

public final class PickerElement extends SceneElementBase implements Copyable {

    protected static final ElementDefinition DESCRIPTOR = new ElementDefinition(4, 1, 938, "sename:1", 0, 0, 202, "", 0, 0, 915, "", 0, 0, 937, "", 0, 3, 931, "", 0);
    private final static int[] ids = {1658};
    private final static EventType[] events = {EventType.ValueSelected};

    private NumberPicker.OnValueChangeListener valueListener = null;

    /**
     * Last value the picker reported; ScrollSettleTask compares it with valueBeforeScroll once a
     * scroll ends.
     */
    int pendingValue;

    int value = 0;

    /**
     * Last scroll state seen by ScrollStateListener, where 0 is idle.
     */
    int scrollState = 0;
    /**
     * Value when the current scroll began; Integer.MIN_VALUE means no scroll report is pending,
     * which is the only case in which ValueChangeListener fires directly.
     */
    int valueBeforeScroll = Integer.MIN_VALUE;

    /**
     * Sets the value from code through the same listener as a user change, so an idle picker fires
     * ValueSelected with old and new values; an equal value does nothing, and with no listener or
     * view only the field changes.
     */
    public final void hasValidTask(int value) {
        if (this.value != value) {
            NumberPicker picker = (NumberPicker)this.getDisplay();
            if (this.valueListener != null && picker != null)
                this.valueListener.onValueChange(picker, this.value, value);
            this.value = value;
        }
    }

    public PickerElement() {
        super(ElementType.PICKER);
        // Parameter 3 holds the starting value.
        value = getParamIndex(3);
    }

    public PickerElement(PackedData packedData) {
        super(ElementType.PICKER, packedData, "PickerElement", 1);
        value = getParamIndex(3);
    }

    @Override
    public final void detachViews() {
        // Dropping the listener stops hasValidTask from firing events after the views are gone.
        valueListener = null;
        super.detachViews();
    }

    @Override
    public final View createView(Context context, int i) {
        return new NumberPicker(context);
    }

    @Override
    public final String getDisplayName(Context context) {
        return Integer.toString(this.hasDisplay() ? ((NumberPicker) getDisplay()).getValue() : value);
    }

    @Override
    public final SceneElementBase copyElement(boolean disabled) {
        // The copy is rebuilt from packed state, so it shares no view or listener with this
        // element.
        return new PickerElement(packState(0));
    }

    @Override
    public final void bind(Context context, ProfileDataSource dataSource, int flags) {
        boolean interact = false;
        NumberPicker picker = (NumberPicker)this.getDisplay();

        // Parameters 1 and 2 give the range, which is set before setValue at the end so the value
        // is applied against this element's range rather than an earlier one.
        int mn = getParamIndex(1);
        picker.setMinValue(mn);

        int mx = getParamIndex(2);
        picker.setMaxValue(mx);

        // Bit 2 of flags selects interactive mode.
        if ((flags & 2) != 0)
            interact = true;

        this.setInteractive(interact);
        picker.setEnabled(!interact);

        if (!interact) {
            // Parameter flag 4 chooses whether the wheel wraps from max back to min.
            picker.setWrapSelectorWheel(isParamFlag(4));
        } else {
            // The picker's text field children, whose class is EditText or a direct subclass of
            // it, get editing turned off; a deeper subclass is not matched.
            for (int i= 0; i < ((NumberPicker)getDisplay()).getChildCount(); i++) {
                View child = ((NumberPicker)getDisplay()).getChildAt(i);
                if ((child.getClass() == EditText.class) || child.getClass().getSuperclass() == EditText.class) {
                    EditTextElement.disableEditing((EditText)child);
                }
            }
        }
        picker.setValue(value);
    }

    @Override
    public final void attachListeners(ElementCallback callback, FilterRegistry filterRegistry) {
        ((NumberPicker)getDisplay()).setOnScrollListener(new ScrollStateListener(this, callback));
        // Kept in a field so hasValidTask can call it directly.
        valueListener = new ValueChangeListener(this, callback);
        ((NumberPicker)getDisplay()).setOnValueChangedListener(valueListener);
    }

    @Override
    public final String[] getParamValues(Resources resources, int i) {
        return null;
    }

    public final int getMin() {
        return getParamIndex(1);
    }

    @Override
    public final EventType[] getEvents() {
        return events;
    }

    public final int getMax() {
        return getParamIndex(2);
    }

    @Override
    public final int[] getArgIndices() {
        return ids;
    }

    @Override
    protected final ElementDefinition getParamList() {
        return DESCRIPTOR;
    }

    @Override
    public final View getContentView() {
        return (NumberPicker)getDisplay();
    }

    @Override
    public final PackedData packState(int returnType) {
        PackedData packedData = new PackedData("PickerElement", 1);
        super.packTo(packedData, returnType);
        return packedData;
    }

}
