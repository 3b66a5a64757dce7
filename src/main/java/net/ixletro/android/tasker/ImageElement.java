/*
 * Scene element that shows one image, with an opacity and an optional background colour. The image
 * parameter holds an icon source. bind resolves that source against the scene bundle and decodes a
 * bitmap scaled to the element's size. cachedImage remembers the last resolved source that bind
 * drew, so later binds skip decoding when nothing changed; setImage can clear it to force a
 * reload. showSelected and showUnselected only change the view's background.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Set;

/**
 * Scene Image element
 */
public final class ImageElement extends SceneElementBase implements ActionSerializable, ImageArgHolder {
	/**
     * Param list
     */
    private static final int P_IMAGE            = 1;
    /**
     * Both constructors seed opacity with 255, and bind applies it through
     * ImageViewUtil.setOpacity.
     */
    private static final int P_OPACITY          = 2;
    private static final int P_BACKGROUND_COLOR = 3;

    /**
     * Handed out unchanged by getArgIndices.
     */
    private static final int[] supportedIds = {
        565,
        369,
        1606,
    };

    protected static final ElementDefinition defaults = new ElementDefinition(4, 1, 938, "sename:1", 0, 4, 1636, "", 0,
            0, 277, "0:255:255", 0, 1, 137, "col:1:?", 0);

    private static final EventType[] eventTypes4  = {EventType.Click, EventType.LongClick, EventType.Stroke};

	/**
	 * Last resolved image source drawn by bind, or null. Null makes the next bind decode again;
	 * setImage and an empty image parameter both reset it.
	 */
	private IconSource cachedImage = null;

	public ImageElement()
	{
		super(ElementType.IMAGE);
		setParamInt(P_OPACITY, 255);
	}

	public ImageElement(Context context)
	{
		super(ElementType.IMAGE);
		setParamInt(P_OPACITY, 255);
			
		// background	
		setParamText(P_BACKGROUND_COLOR, ColorUtil2.toColorString(ColorUtil.getDefaultBackgroundColor(context)));
	}

	// deserialization
	public ImageElement(PackedData data) { 
        // The type name "ImageElement" and code 2 must match what packState writes and what
        // getTypeName and getTypeCode report, or saved data will not round-trip.
        super(ElementType.IMAGE, data, "ImageElement", 2);
	}

	@Override
	protected final ElementDefinition getParamList() { return defaults; }
    
    public static String getTypeName() { return "ImageElement"; }

    public static int getTypeCode() { return 2; }

    @Override
    public final PackedData packState(int version) {
        PackedData data = new PackedData("ImageElement", 2);
        super.packTo(data, version);
        return data;
    }

    @Override
    public final SceneElementBase copyElement(boolean imbue) {
        // Copies by packing and unpacking state, so the copy starts with no cachedImage and
        // decodes its bitmap on its first bind; imbue is not used.
        return new ImageElement(packState(0));
    }
    
	public final void setImage(IconSource image)
	{
		setElement(P_IMAGE, image);
		// The cache is dropped only when the new source reports needsReload; otherwise bind
		// compares the resolved source with the cache to decide whether to redraw.
		if (image.needsReload())
			cachedImage = null;
	}
	
	public final IconSource getImage() { return getParam(P_IMAGE); }

	/**
	 * Returns the same parameter as getImage.
	 */
	public final IconSource getImageHolder() { return getParam(P_IMAGE); }
	public final int getOpacity() { return getParamIndex(P_OPACITY); }
	public final void setOpacity(int percent) { setParamInt(P_OPACITY, percent); }
	@Override
	public final View createView(Context context, int index) { return new ImageView(context); }
	@Override
    public final View getContentView() { return (ImageView)getDisplay(); }
	
	@Override
	public final EventType[] getEvents() { return eventTypes4; }

	@Override
	public final int[] getArgIndices() { return supportedIds; }

	@Override
	protected final boolean showSelected() {
		// An empty spec leaves the background alone and returns false. "#" selects the default
		// background colour, and anything else goes through expandArg with that default as the
		// fallback. For example, "#" becomes toColorString(getDefaultBackgroundColor(context))
		// before it is parsed.
		String colorSpec = getParamValue(P_BACKGROUND_COLOR);
		boolean hasColor = false;
		if (colorSpec.length() > 0) {
			View display = (ImageView)getDisplay();
			Context context = display.getContext();
			
			// default background color
			String defaultColor = ColorUtil2.toColorString(ColorUtil.getDefaultBackgroundColor(context));
			
			// # represents default color
			if (colorSpec.equals("#"))
				colorSpec = defaultColor;				
			else
				colorSpec = expandArg(context, colorSpec, defaultColor, getSceneBundle());
			display.setBackgroundColor(ColorUtil2.parseColor(colorSpec));
			hasColor=true;
		}
		return hasColor;
	}

	@Override
	protected final void showUnselected() {
		// Does nothing when there is no view yet; otherwise restores the element's own background,
		// or clears it to colour 0 and redraws.
		ImageView display = (ImageView)getDisplay();
		if (display != null) {
			if (hasBackground())
				renderBackground();
			else {
				display.setBackgroundColor(0);
				display.invalidate();
			}
		}
	}

	@Override
    public final void bind(Context context, ProfileDataSource dataSource, int state) {
		ImageView display = (ImageView)getDisplay();
        // The size caps plus FIT_XY stretch the bitmap to exactly the element's width and height.
        display.setMaxHeight(getHeight());
        display.setMaxWidth(getWidth());
        display.setScaleType(ImageView.ScaleType.FIT_XY);

        // While an error is shown, the image and cache are left as they are.
        if (!isErrorShown()) {
			boolean updateImage = false;
            if (hasImageSource()) {
                try {
                    IconSource imageSpec = getParam(P_IMAGE).resolve(context, getSceneBundle());
                    // A redraw is needed when nothing is cached, when the source contains
                    // variables (its value can change between binds), or when it differs from the
                    // cached one. A fixed source equal to the cache skips getBitmap entirely.
                    updateImage = (cachedImage == null || imageSpec.hasVariables() || !imageSpec.equals(cachedImage));
					if (updateImage) {
                        // The bitmap id is keyed on the element name, so it changes if the element
                        // is renamed.
                        String id = "imageElement/" + getName();
                        Bitmap scaled = imageSpec.getBitmap(context, getWidth(), getHeight(), id);
                        if (scaled != null)
                            display.setImageBitmap(scaled);
						// The cache is updated even when getBitmap returned null, so an equal
						// source is not decoded again on the next bind.
						cachedImage = imageSpec;
					}
                } catch (final Exception e) {
                    // Any failure is only logged; the cache keeps its previous value if the
                    // failure came before the assignment above.
                    TaskerLog.logErrorThrowable("SEI", "updateDisplayContents", e);
                }
                // Opacity is reapplied on every bind that has an image source, even when the
                // bitmap was not reloaded or loading failed.
                final int opacityPercent = getOpacity();

                ImageViewUtil.setOpacity(display, opacityPercent);
            } else {
				display.setImageBitmap(null);
				cachedImage = null;
			}
        }
    }
	
	public final void collectResources(Set<String> resources) {
		if (hasImageSource())
			getParam(P_IMAGE).addResources(resources);
	}
	
	@Override
	public final boolean matchesText(String varName, String s) {
		int param = P_IMAGE;
		// Any image containing variables counts as a match whatever varName is given; otherwise
		// the base class decides.
		boolean matched = (hasImageSource() && getParam(param).hasVariables()) || super.matchesText(varName, s);
		return matched;
	}
	
	@Override
	public final void attachListeners(ElementCallback host, FilterRegistry reg) {
		// Whether a click handler was set is passed on so the stroke handler can take it into
		// account.
		boolean hasClick = super.setClickHandler((ImageView)getDisplay(), reg, host); 
		super.setStrokeHandler((ImageView)getDisplay(), reg, host, hasClick);
	}

	private boolean hasImageSource() {
		return !getParam(P_IMAGE).isEmpty();
	}
	
	@Override
	public final String[] getParamValues(Resources res, int pi) {
		// No parameter of this element offers a list of choices.
		return null;
	}

	@Override
    public final String getDisplayName(Context context) {
        // With no image source there is no display name, and null is returned.
        return hasImageSource() ? getParam(P_IMAGE).getDescription(context).toString() : null;
    }
}
