/*
 * Base for shape scene elements shown in an ImageView. It keeps a ShapeModel in step with
 * parameters 1 to 5 (shape type, fill, second colour, percent, third colour), copying model to
 * parameters when built new and parameters to model when loaded from PackedData. It dims the view
 * while selected, sets click, long click and stroke handlers, and includes all three colours in
 * text search.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

public abstract class ShapeElement extends SceneElementBase {

    private static final int[] ids = {565,
            369,
            1606 };

    private static final EventType[] events = {EventType.Click,
            EventType.LongClick,
            EventType.Stroke};

    protected ShapeModel shape;

    public ShapeElement(ElementType elementType, ShapeModel shapeModel) {
        super(elementType);
        // shapeModel must not be null, as it is read straight away.
        this.shape = shapeModel;
        this.setParamInt(1, this.shape.getShapeType().ordinal());
        this.setParamText(2, this.shape.getFillColor());
        this.setParamText(3, this.shape.getSecondColor());
        this.setParamText(5, this.shape.getThirdColor());
        this.setParamInt(4, this.shape.getPercent());
    }

    public ShapeElement(ElementType elementType, ShapeModel shapeModel, PackedData data, String typeName, int version) {
        super(elementType, data, typeName, version);
        this.shape = shapeModel;
        // Parameter 1 holds a ShapeType ordinal; a stored value outside the enum throws.
        this.shape.setShapeType(ShapeType.values()[this.getParamIndex(1)]);
        this.shape.setFillColor(this.getParamValue(2));
        this.shape.setSecondColor(this.getParamValue(3));
        this.shape.setThirdColor(this.getParamValue(5));
        this.shape.setPercent(this.getParamIndex(4));
    }

    @Override
    protected final boolean showSelected() {
        ((ImageView)this.getDisplay()).setAlpha(0.5f);
        return true;
    }

    @Override
    protected final void showUnselected() {
        ImageView imageView = (ImageView)this.getDisplay();
        if (imageView != null) {
            imageView.setAlpha(1.0f);
        }
    }

    @Override
    public final View createView(Context context, int i) {
        return new ImageView(context);
    }

    @Override
    public final String getDisplayName(Context context) {
        return this.shape.getFillColor();
    }

    @Override
    public final void packTo(PackedData data, int ctx) {
        super.packTo(data, ctx);
    }

    @Override
    public final void attachListeners(ElementCallback listener, FilterRegistry hostManager) {
        // Whether setClickHandler reported an event is handed to setStrokeHandler for the same
        // view.
        boolean evtfound = super.setClickHandler((ImageView)this.getDisplay(), hostManager, listener);
        super.setStrokeHandler((ImageView)this.getDisplay(), hostManager, listener, evtfound);
    }

    @Override
    public final boolean matchesText(String query, String paramString) {
        // A query matches the base text or any of the three colour strings, so a variable used
        // only as a colour is still found.
        return super.matchesText(query, paramString) || VariableStore.containsVarRef(shape.getFillColor(), query, true) || VariableStore.containsVarRef(shape.getSecondColor(), query, true) || VariableStore.containsVarRef(shape.getThirdColor(), query, true);
    }

    @Override
    public String[] getParamValues(Resources i, int paramRes) {
        // Only parameter 1 has named choices, the shape types.
        return paramRes == 1 ? ShapeModel.getShapeTypeNames(i) : null;
    }

    @Override
    public final String getHelpPage() {
        return "element_shape.html";
    }

    public final ShapeModel getShapeModel() {
        return shape;
    }

    public final void setFillColor(String fillColor) {
        // Parameter and model are both updated so they stay in step.
        this.setParamText(2, fillColor);
        this.shape.setFillColor(fillColor);
    }

    @Override
    public final EventType[] getEvents() {
        return events;
    }

    @Override
    public final int[] getArgIndices() {
        return ids;
    }

    @Override
    public final View getContentView() {
        return (ImageView)this.getDisplay();
    }
}
