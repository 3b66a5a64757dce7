package net.ixletro.android.tasker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Loading, sizing and saving bitmaps.
 */
public final class BitmapUtils
{
	public static boolean isJpegSuffix(String suffix)
	{
		return suffix.equalsIgnoreCase("jpg") || suffix.equalsIgnoreCase("jpeg");
	}

	// JPEG for a .jpg or .jpeg file, else PNG
	public static BitmapFormat imageFormat(File file)
	{
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot >= 0 && isJpegSuffix(name.substring(dot + 1)) ? BitmapFormat.JPEG : BitmapFormat.PNG;
	}

	// null for a drawable with no size
	public static Bitmap fromDrawable(Drawable d)
	{
		if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
			return ((BitmapDrawable) d).getBitmap();
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		if (w <= 0 || h <= 0)
			return null;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		d.setBounds(0, 0, w, h);
		d.draw(canvas);
		return b;
	}

	/**
	 * Decodes at the largest power-of-two reduction that still covers the preferred size; null when
	 * the file is no image.
	 */
	public static Bitmap load(String path, int prefWidth, int prefHeight)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		int sample = 1;
		while (prefWidth > 0 && prefHeight > 0 &&
				o.outWidth / (sample * 2) >= prefWidth && o.outHeight / (sample * 2) >= prefHeight)
			sample *= 2;
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, o);
	}

	// scaled up, aspect kept, until it covers width x height
	public static Bitmap scaleUp(Bitmap b, int width, int height)
	{
		float f = Math.max((float) width / b.getWidth(), (float) height / b.getHeight());
		if (f <= 1f)
			return b;
		return Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * f), Math.round(b.getHeight() * f), true);
	}

	// the centre part, at most width x height
	public static Bitmap crop(Bitmap b, int width, int height)
	{
		int w = Math.min(width, b.getWidth());
		int h = Math.min(height, b.getHeight());
		return Bitmap.createBitmap(b, (b.getWidth() - w) / 2, (b.getHeight() - h) / 2, w, h);
	}

	// channel in ARGB order (0 alpha, 1 red, 2 green, 3 blue); set gives that channel value in
	// every pixel, else only that colour channel stays, where it is at least value
	public static Bitmap filter(Bitmap b, int channel, boolean set, int value)
	{
		int shift = (3 - channel) * 8;
		int mask = 0xFF << shift;
		int w = b.getWidth();
		int h = b.getHeight();
		int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
		{
			int p = pixels[i];
			if (set)
				pixels[i] = (p & ~mask) | (Math.max(0, Math.min(255, value)) << shift);
			else
			{
				int c = (p & mask) >>> shift;
				pixels[i] = (p & 0xFF000000) | (c >= value ? p & mask : 0);
			}
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	// black and white: a pixel whose grey level is at least threshold turns white, else black
	public static Bitmap filter(Bitmap b, int threshold)
	{
		Bitmap out = filter(b);
		int w = out.getWidth();
		int h = out.getHeight();
		int[] pixels = new int[w * h];
		out.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (pixels[i] & 0xFF000000) | ((pixels[i] & 0xFF) >= threshold ? 0xFFFFFF : 0);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	// grey scale, alpha kept
	public static Bitmap filter(Bitmap b)
	{
		int w = b.getWidth();
		int h = b.getHeight();
		int[] pixels = new int[w * h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++)
		{
			int p = pixels[i];
			int g = (((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100;
			pixels[i] = (p & 0xFF000000) | (g << 16) | (g << 8) | g;
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	public static boolean saveBitmap(Bitmap b, File file, BitmapFormat format, int quality)
	{
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(file);
			return b.compress(format == BitmapFormat.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
		}
		catch (Exception e)
		{
			TaskerLog.logWarn("BitmapUtils", "save " + file + ": " + e.getMessage());
			return false;
		}
		finally
		{
			if (out != null)
				try { out.close(); } catch (Exception e) { }
		}
	}
}
