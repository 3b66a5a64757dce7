/*
 * Rectangle scene element drawn into an ImageView from a BackgroundSpec shape. Parameters 6 and 7
 * mirror the spec's value and mode: the building constructors copy the spec into them through
 * syncFromShape, while the PackedData constructor copies them back into the spec. bind renders the
 * spec to a bitmap the size of the element.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

public final class RectElement extends ShapeElement implements Copyable {

    protected final static ElementDefinition descriptor = new ElementDefinition(4, 1, 938, "sename:1", 0, 0, 1846, "", 0, 1, 1697, "col:1:?", 0, 1, 494, "col:1:?", 0, 0, 294, "0:100", 0, 1, 480, "col:1:?", 0, 0, 1335, "0:30:0", 0, 0, 1812, "", 0);

    public RectElement() {
        // With no spec given, a default spec built from this colour string is used.
        super(ElementType.RECT, new BackgroundSpec("#77333333"));
        this.syncFromShape();
    }

    public RectElement(BackgroundSpec backgroundSpec) {
        super(ElementType.RECT, backgroundSpec);
        this.syncFromShape();
    }

    public RectElement(PackedData packedData) {
        // ShapeElement has already restored the shared shape parameters from the data; only the
        // spec's value and mode are restored here.
        super(ElementType.RECT, new BackgroundSpec("#77333333"), packedData, "RectElement", 1);
        ((BackgroundSpec)this.shape).setValue(this.getParamIndex(6));
        ((BackgroundSpec)this.shape).setMode(this.getParamIndex(7));
    }

    private void syncFromShape() {
        BackgroundSpec spec = (BackgroundSpec)this.shape;
        this.setParamInt(6, spec.getValue());
        this.setParamInt(7, spec.getMode());
    }

    public static String getTypeName() {
        return "RectElement";
    }

    public static int getTypeVersion() {
        return 1;
    }

    @Override
    public final SceneElementBase copyElement(boolean z) {
        // The copy is rebuilt from packed state, so it gets its own spec instead of sharing this
        // one.
        return new RectElement(this.packState(0));
    }

    @Override
    public final void bind(Context context, ProfileDataSource dataSource, int i) {
        Bitmap bitmap;
        ImageView imageView = (ImageView)this.getDisplay();
        if (imageView != null) {
            // Max sizes plus FIT_XY make the bitmap stretch to the element's width and height.
            imageView.setMaxHeight(getHeight());
            imageView.setMaxWidth(getWidth());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            bitmap = ((BackgroundSpec)this.shape).getBitmap(context, getWidth(), getHeight(), getSceneBundle(), this.getName() + "/rect/udcc");
            // A null bitmap leaves whatever image the view already shows.
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public final String[] getParamValues(Resources resources, int i) {
        // Parameter 7 lists the spec's mode names; other ids go to ShapeElement, which names only
        // parameter 1.
        return i == 7 ? BackgroundSpec.getModeNames(resources) : super.getParamValues(resources, i);
    }

    public final BackgroundSpec getSpec() {
        return (BackgroundSpec)shape;
    }

    @Override
    protected final ElementDefinition getParamList() {
        return descriptor;
    }

    @Override
    public final PackedData packState(int i) {
        PackedData data = new PackedData("RectElement", 1);
        super.packTo(data, i);
        return data;
    }
}
