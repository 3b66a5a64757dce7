/*
 * Scene element that draws an oval by having a shape painter render a bitmap, which is shown in an
 * ImageView. Its parameter defaults and serialized type name and version are fixed here. Copies
 * are made by packing the state and unpacking it into a new instance.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

public final class OvalElement extends ShapeElement implements ActionSerializable {
    protected static final
    ElementDefinition defaults = new ElementDefinition(4, 1, 938, "sename:1", 0, 0, 1846, "", 0, 1, 1697, "col:1:?", 0, 1, 494, "col:1:?", 0, 0, 294, "0:100", 0, 1, 480, "col:1:?", 0);

    public OvalElement() {
        super(ElementType.OVAL, new ShapePainter("#77333333"));
    }

    public OvalElement(PackedData data) {
        super(ElementType.OVAL, new ShapePainter("#77333333"), data, "OvalElement", 1);
    }

    public static String getTypeName() {
        return "OvalElement";
    }

    public static int getTypeVersion() {
        return 1;
    }

    @Override
    public final SceneElementBase copyElement(boolean flag) {
        return new OvalElement(this.packState(0));
    }

    @Override
    protected final ElementDefinition getParamList() {
        return defaults;
    }

    @Override
    public final void bind(Context context, ProfileDataSource source, int flags) {
        ImageView view = (ImageView) this.getDisplay();
        view.setMaxHeight(this.getHeight());
        view.setMaxWidth(this.getWidth());
        // FIT_XY stretches the rendered bitmap to fill the view, and the max sizes cap the view at
        // the element's width and height.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        ShapePainter painter = (ShapePainter) this.shape;
        int width = this.getWidth();
        int height = this.getHeight();
        Bundle extras = getSceneBundle();
        StringBuilder keyBuilder = (new StringBuilder(String.valueOf(this.getName()))).append("/oval/");
        String key = keyBuilder.append("udcc").toString();
        // The painter renders at the element's current size using the scene bundle. A null result
        // leaves whatever image the view already showed.
        Bitmap bitmap = painter.render(context, width, height, extras);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }

    }

    @Override
    public final PackedData packState(int flags) {
        // Packs under "OvalElement" version 1, the same pair the PackedData constructor reads
        // with.
        PackedData data = new PackedData("OvalElement", 1);
        super.packTo(data, flags);
        return data;
    }
}
