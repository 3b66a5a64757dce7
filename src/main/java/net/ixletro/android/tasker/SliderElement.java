/*
 * Slider scene element shown as a MySeekBar whose progress runs from 0 to max minus min, so the
 * number shown is min plus progress. Parameters are 1 orientation, 2 min, 3 max, 4 starting value,
 * 5 show-values mode and 6 an optional thumb image. The value field starts from parameter 4 and is
 * updated through hasValidTask by SliderChangeListener; bind sizes and fills the seek bar from the
 * parameters and that value.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.util.Set;

public final class SliderElement extends SceneElementBase implements Copyable {

    protected static final ElementDefinition descriptor = new ElementDefinition(4, 1, 938, "sename:1", 0, 0, 416, "", 0, 0, 202, "", 0, 0, 915, "", 0, 0, 937, "", 0, 0, 422, "", 0, 4, 1448, "", 0);

    private final static int[] ids = {1658};
    private final static EventType[] events = {EventType.ValueSelected};

    /**
     * Held on the slider's own scale, from min to max, not as seek bar progress.
     */
    private int value = 0;

    /**
     * Max minus min; min 10 and max 50 give 40.
     */
    private int getRange() {
        return this.getParamIndex(3) - this.getParamIndex(2);
    }

    public static String getTypeName() {
        return "SliderElement";
    }

    public static int getTypeVersion() {
        return 1;
    }

    public SliderElement() {
        super(ElementType.SLIDER);
        value = getParamIndex(4);
    }

    /**
     * Stores the value only; the event is fired on release by SliderChangeListener.
     */
    public final void hasValidTask(int i) {
        value = i;
    }

    @Override
    public final View createView(Context context, int i) {
        return new MySeekBar(context);
    }

    @Override
    public final String getDisplayName(Context context) {
        // With a view, the live progress plus min is shown; without one, the stored value.
        return String.valueOf(this.hasDisplay() ? ((MySeekBar)this.getDisplay()).getProgress() + this.getParamIndex(2) : this.value);
    }

    @Override
    public final SceneElementBase copyElement(boolean z) {
        return new SliderElement(this.packState(0));
    }

    @Override
    public final void bind(Context context, ProfileDataSource dataSource, int i) {
        boolean isEditEnabled = false;
        MySeekBar seekBarView = (MySeekBar)this.getDisplay();
        seekBarView.setOrientation(SliderOrientation.values()[getParamIndex(1)]);
        seekBarView.setScale(this.getScale());
        // The seek bar runs from 0 to the range and is told min separately; progress is value
        // minus min, so value 30 with min 10 gives 20.
        seekBarView.setMax(getRange());
        seekBarView.setMyMin(getParamIndex(2));
        if ((i & 2) != 0)
            isEditEnabled = true;
        this.setInteractive(isEditEnabled);
        seekBarView.setEnabled(!isEditEnabled);
        if (isEditEnabled) {
            // Interactive mode puts the thumb mid-range whatever the value; a range of 40 gives
            // 20.
            seekBarView.setProgress(this.getRange() / 2);
        } else {
            seekBarView.setProgress(value - this.getParamIndex(2));
        }
        seekBarView.setIndicatorTextSize(scaled(16));
        seekBarView.setShowValues(getShowValuesMode() == ShowValuesMode.Always);
        // A thumb image from parameter 6 replaces the default; if loading throws, the error is
        // logged and the thumb is left unchanged.
        if (hasUdc()) {
            try {
                Bitmap bitmap = getParam(6).getBitmap(context, getWidth(), getHeight(), "sliderElement/" + this.getName());
                if (bitmap != null)
                    seekBarView.setThumb(new BitmapDrawable(context.getResources(), bitmap));
            } catch (Exception ex) {
                TaskerLog.logException("SES", this.getName() + ": udc", ex);
            }
        } else {
            seekBarView.setThumb(context.getResources().getDrawable(R.drawable.cust_scrubber_normal));
        }
    }

    public final void applyVariables(Set set) {
        if (hasUdc())
            getParam(6).addTo(set);
    }

    public final void setUdc(IconSource udcRef) {
        this.setElement(6, udcRef);
    }

    @Override
    public final void attachListeners(ElementCallback listener, FilterRegistry filterRegistry) {
        ((MySeekBar)this.getDisplay()).setOnSeekBarChangeListener(new SliderChangeListener(this, filterRegistry, listener));
    }

    @Override
    public final String[] getParamValues(Resources resources, int i) {
        // Parameter 5 lists show-values modes and parameter 1 orientations; other ids give null.
        return i == 5 ? ResourceUtil.getStrings(resources, ids2) : i == 1 ? MySeekBar.getOrientationNames(resources) : null;
    }

    public final MySeekBar getSeekBar() {
        return (MySeekBar)this.getDisplay();
    }

    public final IconSource getUdc() {
        return this.getParam(6);
    }

    public final int getMax() {
        return this.getParamIndex(3);
    }

    public final int getMin() {
        return this.getParamIndex(2);
    }

    public SliderElement(PackedData packedData) {
        super(ElementType.SLIDER, packedData, "SliderElement", 1);
        this.value = this.getParamIndex(4);
    }

    /**
     * Ids handed to ResourceUtil.getStrings for the names of parameter 5.
     */
    private static final int[] ids2 = {779, 144, 1100};

    public final ShowValuesMode getShowValuesMode() {
        return ShowValuesMode.values()[getParamIndex(5)];
    }

    public final boolean hasUdc() {
        return !this.getParam(6).isEmpty();
    }

    @Override
    public final EventType[] getEvents() {
        return events;
    }

    @Override
    public final int defaultWidthFor(int i) {
        // The default size is 150 by 48 whatever argument is passed.
        return 150;
    }

    @Override
    public final int[] getArgIndices() {
        return ids;
    }

    @Override
    public final int defaultHeightFor(int i) {
        return 48;
    }

    @Override
    protected final ElementDefinition getParamList() {
        return descriptor;
    }

    @Override
    public final View getContentView() {
        return (MySeekBar)this.getDisplay();
    }

    @Override
    public final PackedData packState(int i) {
        PackedData data = new PackedData("SliderElement", 1);
        super.packTo(data, i);
        return data;
    }

}
