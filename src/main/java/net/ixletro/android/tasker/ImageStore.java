/*
 * Wraps WallpaperManager to set, restore and clear the wallpaper, keeping a PNG copy of the last
 * bitmap set under the app's files directory. setImage writes that copy only after the wallpaper
 * call succeeds, and restoreStored decodes it and sets it again; clear removes the wallpaper but
 * leaves the stored file. Each call logs and returns false on failure instead of throwing.
 */
package net.ixletro.android.tasker;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The wallpaper image that the load image action sets: the last one set is also kept in the
 * app's files, so the action's STORED mode can put it back.
 */
public final class ImageStore {

	private static final String TAG = "ImageStore";
	private static final String STORED_NAME = "stored_image.png";

	private static File storedFile(Context context) {
		return new File(context.getFilesDir(), STORED_NAME);
	}

	public static int getPreferredWidth(Context context) {
		// getDesiredMinimumWidth gives 0 or less when no size was asked for, so the screen width
		// is used then.
		int w = WallpaperManager.getInstance(context).getDesiredMinimumWidth();
		return (w > 0) ? w : context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getPreferredHeight(Context context) {
		// Same fallback as the width, to the screen height.
		int h = WallpaperManager.getInstance(context).getDesiredMinimumHeight();
		return (h > 0) ? h : context.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean setImage(Context context, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			WallpaperManager.getInstance(context).setBitmap(bitmap);
			// The copy is written after the wallpaper is set, so a failed setBitmap leaves the
			// previous stored image in place; PNG at quality 100 is lossless.
			out = new FileOutputStream(storedFile(context));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return true;
		} catch (IOException e) {
			TaskerLog.logException(TAG, "set", e);
			return false;
		} finally {
			Utils.closeQuietly(out);
		}
	}

	public static boolean restoreStored(Context context) {
		File f = storedFile(context);
		// A missing file and one that won't decode both give null and end as false.
		Bitmap bitmap = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
		if (bitmap == null) {
			TaskerLog.logWarn(TAG, "no stored image");
			return false;
		}
		try {
			WallpaperManager.getInstance(context).setBitmap(bitmap);
			return true;
		} catch (IOException e) {
			TaskerLog.logException(TAG, "restore", e);
			return false;
		}
	}

	public static boolean clear(Context context) {
		try {
			WallpaperManager.getInstance(context).clear();
			return true;
		} catch (IOException e) {
			TaskerLog.logException(TAG, "clear", e);
			return false;
		}
	}
}
