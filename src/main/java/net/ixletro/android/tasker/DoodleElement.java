/*
 * Keeps a drawn picture for a scene element as an image file in a "cache/doodles" folder under the
 * external data directory, with the file's path held in the IconSource at param 1. A new element
 * picks a random file name there, a restored element takes the path from its packed data, and a
 * copy gets its own new file with the bytes copied over. bind loads the file into an ImageView
 * scaled to the element's size, and writeBitmap saves edits back to the same path. Param 2 holds
 * the alpha used for display, and six colour strings travel with the packed state under keys c1 to
 * c6.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Random;

public final class DoodleElement extends SceneElementBase implements ActionSerializable, ImageArgHolder
{
	protected static final String TAG = "WED";
	protected static final net.ixletro.android.tasker.ElementDefinition defaultStyle = new ElementDefinition(
			4,
			1, 938, "sename:1",
			0, 4, 501, "",
			0, 0, 277, "0:255:255",
			0
			);

	/**
	 * packState writes the colours under these keys and the bundle constructor reads them back
	 * entry by entry, so this array's length must match the colors array; getColorCount reports
	 * it.
	 */
	private static final String [] configKeys = {"c1", "c2", "c3", "c4", "c5", "c6"};
	/**
	 * ARGB colour strings, one per config key; these defaults apply only to new elements, since
	 * restored ones overwrite each entry from the bundle.
	 */
	private String [] colors = new String[] {
		"#aaFFFFFF", "#aacc0000", "#aa00cc00", "#aa0000cc", "#aaffc600", "#aaFF7c00" };

	private static final EventType [] eventTypes = new EventType [] {
		EventType.Click, EventType.LongClick, EventType.Stroke
	};

	public DoodleElement()
	{
		super(ElementType.DOODLE);
		// Only a freshly made element gets a new cache path here; alpha starts fully opaque at
		// 255.
		createCacheFile();
		setParamInt(2, 255);
	}

	public DoodleElement(PackedData bundle)
	{
		super(ElementType.DOODLE, bundle, "DoodleElement", 1);
		// Replaces each default colour with the stored one, keyed c1 to c6 in order.
		for (int i=0; i<configKeys.length; i++)
			colors[i] = bundle.getString(configKeys[i]);
	}

	@Override
	public final ElementDefinition getParamList() { return defaultStyle; }

	private void createCacheFile()
	{
		// The path is written into this param's IconSource, which getCacheFile, loadBitmap and
		// writeBitmap all read back.
		IconSource iconSource = getParam(1);

		// new cache location
		int randomId = new Random().nextInt();
		// The name is the decimal form of the random int, so it may begin with a minus sign.
		String cacheFilename = String.valueOf(randomId) + ".bmp";

		File dataDir = FileUtil.getExternalDir();
		File doodleDir = null;
		if (dataDir == null)
			TaskerLog.logWarn(TAG, "failed to get SD dir");
		else
		{
			doodleDir = new File(dataDir, "cache/doodles");
			if (!FileUtil.ensureDir(doodleDir, true))
				doodleDir = null;
		}
		
		// Null when the external dir or the doodle folder is unavailable; the element then has
		// no file.
		File newCacheFilePath = (doodleDir != null) ? new File(doodleDir, cacheFilename) : null;
		iconSource.setPath((newCacheFilePath != null) ? newCacheFilePath.toString() : null);
	}

	private File getCacheFile()
	{
		String path = getParam(1).getPath();
		return (path != null) ? new File(path) : null;
	}

	public static String getTypeName() { return "DoodleElement"; }

	public static int getTypeVersion() { return 1; }

	@Override
	public final View createView(Context context, int contextType)
	{
		return new ImageView(context);
	} 
	
	@Override
	protected final boolean showSelected()
	{
		ImageView iView = (ImageView)getDisplay();
		// Shows the element at half its stored alpha, e.g. 255 / 2 gives 127 in integer division;
		// the max keeps a negative stored value at 0.
		iView.setAlpha(FileUtil.toAlpha(Math.max(0, getParamIndex(2)/2)));
		return true;
	}

	@Override
	public final String getDisplayName(Context context)
	{
		return getCacheFile().toString(); 
	}

	@Override
	public final SceneElementBase copyElement(boolean paramsOnly)
	{
		// Packing and unpacking copies the params and colours, including the source's cache path,
		// so the new path set below must replace it before any write, or the two elements would
		// share one file.
		DoodleElement newDoodle = new DoodleElement(packState(0));

		// duplicate image cache file
		newDoodle.createCacheFile();
		// The copy runs only when both paths exist; otherwise the copy keeps its new path with no
		// file behind it.
		if (getCacheFile() != null && newDoodle.getCacheFile() != null)
			FileUtil.copyFile(getCacheFile(), newDoodle.getCacheFile(), false);
				
		return newDoodle;
	}
	
	public final String getColor(int colorNum)
	{
		return colors[colorNum]; 
	}

	public static int getColorCount() { return configKeys.length; }
	
	@Override
	protected final void showUnselected()
	{
		ImageView iView = (ImageView)getDisplay();
		if (iView != null)
			iView.setAlpha(FileUtil.toAlpha(getParamIndex(2)));
	}

	public final Bitmap loadBitmap(Context context, int iconWidth, int iconHeight)
	{
		Bitmap bmp = null;
		try
		{
			IconSource iSource = getParam(1);
			// Any exception from loading is logged and becomes a null result, which bind treats as
			// no image.
			bmp = iSource.load(context, iconWidth, iconHeight, TAG + ".getBitmap");
		}
		catch (Exception e)
		{
			TaskerLog.logException(TAG, "getBitmap", e);
		}
		return bmp;
	}

	public final boolean writeBitmap(Bitmap bmp)
	{
		boolean writeRes = false;

		if (bmp == null)
			TaskerLog.logWarn(TAG, "writeBitmap: null bitmap");
		else
		{
			File path = getCacheFile();
			if (path == null)
				TaskerLog.logWarn(TAG, "writeBitmap: null path");
			else
				writeRes = BitmapUtils.saveBitmap(bmp, path, BitmapFormat.PNG, 100);
		}

		return writeRes;
	}

	@Override
	public final void attachListeners(ElementCallback bcb, FilterRegistry eventFilterState)
	{
		// Whether a click handler was attached is passed on so the stroke handler can take it into
		// account.
		boolean hasClickHandler = super.setClickHandler((ImageView)getDisplay(), eventFilterState, bcb);
		super.setStrokeHandler((ImageView)getDisplay(), eventFilterState, bcb, hasClickHandler);
	}

	public final void setAlpha(int which) { setParamInt(2, which); } 

	@Override
	public final void bind(Context context, ProfileDataSource profileObjectDatasource, int bindContext)
	{
		ImageView iView = (ImageView)getDisplay(); 
		// FIT_XY stretches the bitmap to fill these bounds, and the bitmap is also decoded at the
		// element's width and height.
		iView.setMaxHeight(getHeight());
		iView.setMaxWidth(getWidth());
		iView.setScaleType(ImageView.ScaleType.FIT_XY);

		// Unlike showSelected, this shows the full stored alpha.
		iView.setAlpha(FileUtil.toAlpha(getParamIndex(2)));

		Bitmap bmp = loadBitmap(context, getWidth(), getHeight());
		if (bmp != null)
		{
	    	iView.setImageBitmap(bmp);
		} 
	}

	public final IconSource getImageHolder() { return getParam(1); }

	@Override
	public final EventType[] getEvents() { return eventTypes; }

	/**
	 * Returned as this element's argument indices; getParamValues offers no value list for any of
	 * them.
	 */
	private static final int [] sizeValues = new int [] { 565, 369, 1606 };
	@Override
	public final int[] getArgIndices() { return sizeValues; }
	
	@Override
	public final String[] getParamValues(Resources res, int argIndex) { return null; }

	@Override
	public final int defaultWidthFor(int eventType) { return 240; }

	@Override
	public final int defaultHeightFor(int eventType) { return 240; }

	public final int getAlpha() { return getParamIndex(2); }

	public final void setColor(int colorNum, String col)
	{
		colors[colorNum] = col;
	}

	@Override
	public final View getContentView()
	{
		return (ImageView)getDisplay();
	}
	
	@Override
	public final PackedData packState(int flags)
	{
		// Type name and version must match getTypeName and getTypeVersion for the bundle constructor
		// to read it back.
		PackedData data = new PackedData("DoodleElement", 1);
		super.packTo(data, flags);
		// Colours are written in the same key order that the bundle constructor reads them.
		for (int i=0; i<configKeys.length; i++)
			data.putString(configKeys[i], colors[i]);
		return data;
	}
}
