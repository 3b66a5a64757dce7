/*
 * Static helpers for storage paths, copying, shredding and encrypting files, parsing and
 * formatting numbers, lists and strings, system settings and services, intents, display sizes,
 * views and messages. Many methods are aliases that forward to one implementation, so a change in
 * behaviour belongs in the target. Most IO helpers catch IOException, log it and return false or
 * null instead of throwing. The one piece of shared state is uiHandler on the main looper, which
 * delayed keyboard work and cell-display updates post to.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

public final class FileUtil
{
	private static final String TAG = "FileUtil";
	private static final String STATE_PREFS_NAME = "state";
	private static final String ENCRYPTED_SUFFIX = ".tec";
	/**
	 * Bound to the main looper, so work posted here runs on the UI thread whichever thread posts
	 * it.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	// ---- storage locations

	// the external storage root, null when none is mounted
	public static File getExternalRoot()
	{
		// Only MEDIA_MOUNTED passes, so storage that is mounted read-only also gives null.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return Environment.getExternalStorageDirectory();
	}

	public static File getExternalStorageDir() { return getExternalRoot(); }

	public static File getStorageRoot() { return getExternalRoot(); }

	public static File getExternalDir() { return getExternalRoot(); }

	public static File getStorageDir() { return getExternalRoot(); }

	// a folder below the storage dir, made when asked; null when unavailable
	public static File getStorageDir(String subPath, boolean create)
	{
		File root = getStorageDir();
		if (root == null)
			return null;
		File dir = new File(root, subPath);
		// With create false, a folder that doesn't exist gives null rather than a path to nothing.
		return ensureDir(dir, create) ? dir : null;
	}

	public static File getLogDir()
	{
		File root = getStorageRoot();
		// Only builds the path; the folder is not created here.
		return (root == null) ? null : new File(root, "log");
	}

	// the app's private files folder
	public static File getDataDir()
	{
		// Gets the application from ActivityThread, so no Context has to be passed in.
		return ActivityThread.currentApplication().getFilesDir();
	}

	// a relative path lies below the storage dir; null when it can't be resolved
	public static String resolvePath(String path)
	{
		if (path == null)
			return null;
		// An absolute path is returned as is; e.g. "Download/x" becomes the storage root plus
		// "/Download/x".
		if (path.startsWith(File.separator))
			return path;
		File root = getStorageDir();
		return (root == null) ? null : new File(root, path).toString();
	}

	public static File resolveDir(File dir)
	{
		try {
			// The canonical form resolves ".." and symbolic links; if that fails, the path is kept
			// as given.
			return dir.getCanonicalFile();
		} catch (IOException e) {
			return dir;
		}
	}

	// trims, folds repeated slashes and drops a trailing one; with relative set, a path below the
	// storage dir loses that prefix
	public static String tidyPath(String path, boolean relative)
	{
		// e.g. " a//b/ " becomes "a/b"; the trim runs first, so the trailing slash check sees the
		// real end.
		String tidy = path.trim().replaceAll("/{2,}", "/");
		// The length check keeps a lone "/" as the root.
		if (tidy.length() > 1 && tidy.endsWith("/"))
			tidy = tidy.substring(0, tidy.length() - 1);
		File root = getStorageDir();
		// Matching the root plus "/" means a sibling that merely starts with the root's name is
		// left alone; e.g. root + "/x/y" becomes "x/y".
		if (relative && root != null && tidy.startsWith(root + "/"))
			tidy = tidy.substring(root.toString().length() + 1);
		return tidy;
	}

	public static String normalisePath(String path)
	{
		return tidyPath(path, true);
	}

	public static String normalizeName(String name)
	{
		return (name == null) ? null : name.trim();
	}

	public static String toBackSlashes(String path) { return path.replace('/', '\\'); }

	public static String toForwardSlashes(String path) { return path.replace('\\', '/'); }

	// the part after the last dot of the last path segment, with or without the dot; "" if none
	public static String getExtension(String path, boolean withDot)
	{
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		// A dot at or before the last slash lies in a folder name, e.g. "a.b/c" gives "", while
		// "d/f.txt" gives "txt" or ".txt".
		if (dot <= slash)
			return "";
		return path.substring(withDot ? dot : dot + 1);
	}

	public static File withExtension(File file, String extension)
	{
		return new File(file.getPath() + extension);
	}

	public static String getMimeType(File file)
	{
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				getExtension(file.getName(), false).toLowerCase(Locale.US));
		return (type == null) ? "" : type;
	}

	public static boolean isUriScheme(Uri uri, String scheme)
	{
		// Compared ignoring case; a null scheme never matches.
		return scheme.equalsIgnoreCase(uri.getScheme());
	}

	// ---- file IO

	public static boolean ensureDir(File dir, boolean create)
	{
		// mkdirs may fail without throwing, so the result is judged by isDirectory afterwards,
		// which also counts a folder another thread made meanwhile.
		if (!dir.isDirectory() && create)
			dir.mkdirs();
		return dir.isDirectory();
	}

	public static boolean deleteRecursive(File file)
	{
		// Children are deleted first because a folder that still has entries can't be deleted; for
		// a plain file listFiles gives null and the loop is skipped.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteRecursive(child);
		// Reports only whether the top file went; a child that couldn't be deleted shows up as its
		// folder failing.
		return file.delete();
	}

	/**
	 * Takes ownership of both streams: they are closed in the finally block whether or not the
	 * copy succeeds.
	 */
	public static boolean copyStream(InputStream in, OutputStream out)
	{
		byte[] buffer = new byte[8192];
		try {
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			return true;
		} catch (IOException e) {
			TaskerLog.logException(TAG, "copy", e);
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(java.io.Closeable c)
	{
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			TaskerLog.logException(TAG, "close", e);
		}
	}

	public static boolean copyFile(File src, File dest, boolean append)
	{
		FileInputStream in = null;
		try {
			in = new FileInputStream(src);
			// copyStream closes both streams once called; the catch only has to close in when the
			// output can't be opened.
			return copyStream(in, new FileOutputStream(dest, append));
		} catch (IOException e) {
			closeQuietly(in);
			TaskerLog.logException(TAG, "copyFile " + src + " -> " + dest, e);
			return false;
		}
	}

	public static boolean copyFileTo(File src, File dest, boolean append)
	{
		return copyFile(src, dest, append);
	}

	// a folder is copied with its files; subfolders too when recurse is set
	public static boolean copyTree(File src, File dest, boolean recurse)
	{
		if (!src.isDirectory())
			return copyFile(src, dest, false);
		if (!ensureDir(dest, true))
			return false;
		File[] children = src.listFiles();
		// A folder that can't be listed fails the copy; &= keeps copying the remaining children
		// after one fails but still reports false.
		boolean ok = children != null;
		if (ok)
			for (File child : children)
				if (recurse || !child.isDirectory())
					ok &= copyTree(child, new File(dest, child.getName()), recurse);
		return ok;
	}

	public static byte[] readBytes(File file)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// If the file can't be opened the catch returns null; otherwise copyStream closes the
			// input stream.
			return copyStream(new FileInputStream(file), out) ? out.toByteArray() : null;
		} catch (IOException e) {
			TaskerLog.logException(TAG, "read " + file, e);
			return null;
		}
	}

	// the file's text, null when it can't be read
	public static String readFile(File file)
	{
		byte[] bytes = readBytes(file);
		// Bytes are always decoded as UTF-8, whatever the platform default is.
		return (bytes == null) ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	public static String readText(File file) { return readFile(file); }

	public static boolean writeBytes(byte[] data, File file)
	{
		return writeBytes(data, file, false);
	}

	private static boolean writeBytes(byte[] data, File file, boolean append)
	{
		try {
			// With append set, the bytes go after the existing content; otherwise the file is
			// replaced.
			return copyStream(new java.io.ByteArrayInputStream(data), new FileOutputStream(file, append));
		} catch (IOException e) {
			TaskerLog.logException(TAG, "write " + file, e);
			return false;
		}
	}

	public static boolean writeString(String text, File file, boolean append)
	{
		return writeBytes(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), file, append);
	}

	public static boolean writeStringToFile(String text, File file, boolean append)
	{
		return writeString(text, file, append);
	}

	public static boolean writeText(File file, String text)
	{
		return writeString(text, file, false);
	}

	public static String readPrivateFile(Context context, String name)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads by name from the app's private files folder; a missing file throws
			// FileNotFoundException, which gives null.
			return copyStream(context.openFileInput(name), out) ? out.toString("UTF-8") : null;
		} catch (IOException e) {
			TaskerLog.logException(TAG, "readPrivateFile " + name, e);
			return null;
		}
	}

	public static boolean writePrivateFile(Context context, String text, String name, int mode)
	{
		try {
			// mode is handed to openFileOutput, such as MODE_PRIVATE to replace the file or
			// MODE_APPEND to add to it.
			return copyStream(new java.io.ByteArrayInputStream(text.getBytes("UTF-8")), context.openFileOutput(name, mode));
		} catch (IOException e) {
			TaskerLog.logException(TAG, "writePrivateFile " + name, e);
			return false;
		}
	}

	// overwrites the file's bytes with random data, passes times
	public static boolean shredFileBytes(File file, int passes)
	{
		SecureRandom random = new SecureRandom();
		byte[] buffer = new byte[4096];
		RandomAccessFile raf = null;
		try {
			// Mode "rws" pushes content and metadata to storage on each write, so the random bytes
			// reach the device and don't just sit in a cache.
			raf = new RandomAccessFile(file, "rws");
			long length = raf.length();
			for (int pass = 0; pass < passes; pass++) {
				raf.seek(0);
				// The last chunk is cut to fit, so the length never changes; e.g. 10000 bytes are
				// written as 4096, 4096 and 1808.
				for (long done = 0; done < length; done += buffer.length) {
					random.nextBytes(buffer);
					raf.write(buffer, 0, (int) Math.min(buffer.length, length - done));
				}
			}
			return true;
		} catch (IOException e) {
			TaskerLog.logException(TAG, "shred " + file, e);
			return false;
		} finally {
			closeQuietly(raf);
		}
	}

	// With checkOnly, tells whether the file is one this direction works on (and so needs the
	// key). Otherwise encrypts file to file.tec or decrypts file.tec to file, removing the source
	// on success; with shred the plain original is overwritten first.
	public static boolean cryptFile(File file, String keyName, boolean encrypt, boolean shred, boolean checkOnly)
	{
		// Whether the file counts as encrypted comes from StreamCrypt, not from its name.
		boolean isEncrypted = StreamCrypt.isEncryptedFile(file);
		if (checkOnly)
			return file.isFile() && (encrypt != isEncrypted);
		if (!file.isFile() || encrypt == isEncrypted)
			return false;
		// Encrypting "a.txt" writes "a.txt.tec"; decrypting "a.txt.tec" cuts the last four
		// characters and writes "a.txt".
		File out = encrypt ? withExtension(file, ENCRYPTED_SUFFIX) :
				new File(file.getPath().substring(0, file.getPath().length() - ENCRYPTED_SUFFIX.length()));
		boolean ok;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ok = encrypt ?
					StreamCrypt.encryptStream(keyName, in, new FileOutputStream(out)) :
					StreamCrypt.decryptStream(keyName, in, new FileOutputStream(out));
		} catch (IOException e) {
			closeQuietly(in);
			TaskerLog.logException(TAG, "cryptFile " + file, e);
			ok = false;
		}
		// A failed run deletes the partial output, so no half-written file is left next to the
		// intact source.
		if (!ok) {
			out.delete();
			return false;
		}
		// Only the plain original is shredded, so shred has no effect when decrypting.
		if (encrypt && shred)
			shredFileBytes(file, 1);
		// The result is whether the source was removed, even though the output was already
		// written.
		return file.delete();
	}

	public static String queryColumn(ContentResolver cr, Uri uri, String column)
	{
		return queryColumn(cr, uri, null, null, column);
	}

	// the wanted column of the first row, of those whose keyColumn equals keyValue when given
	public static String queryColumn(ContentResolver cr, Uri uri, String keyColumn, String keyValue, String column)
	{
		Cursor cursor = null;
		try {
			// The key value is bound as a "?" argument rather than pasted into the selection, so
			// quotes in it need no escaping.
			cursor = cr.query(uri, new String[] {column}, (keyColumn == null) ? null : keyColumn + "=?",
					(keyColumn == null) ? null : new String[] {keyValue}, null);
			return (cursor != null && cursor.moveToFirst()) ? cursor.getString(0) : null;
		} catch (Exception e) {
			TaskerLog.logException(TAG, "queryColumn " + uri, e);
			return null;
		} finally {
			// The cursor is closed on every path, including when no row matched.
			if (cursor != null)
				cursor.close();
		}
	}

	public static String quote(String s)
	{
		// Quoting for a POSIX shell: each ' becomes '\'' inside single quotes, e.g. it's becomes
		// 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	public static String urlEncode(String s)
	{
		try {
			// Form encoding: a space becomes "+" and other reserved characters become %XX escapes
			// of their UTF-8 bytes.
			return URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return s;
		}
	}

	public static String escape(String s)
	{
		// Escapes characters that are special in HTML, such as < > & and quotes, as entities.
		return TextUtils.htmlEncode(s);
	}

	// ---- numbers and text

	public static Integer parseInt(String s)
	{
		try {
			// Spaces around the number are trimmed, so " 42 " parses; null or text that isn't a
			// number ends in the catch and gives null.
			return Integer.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static Integer parseInteger(String s) { return parseInt(s); }

	public static Integer parseIntOrNull(String s) { return parseInt(s); }

	public static Integer toInteger(String s) { return parseInt(s); }

	// 0 when the text isn't a number
	public static int parseIntSafe(String s)
	{
		Integer i = parseInt(s);
		return (i == null) ? 0 : i.intValue();
	}

	public static int parseNumber(String s) { return parseIntSafe(s); }

	public static Long parseLong(String s)
	{
		try {
			return Long.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static Long parseLongOrNull(String s) { return parseLong(s); }

	public static Double parseDouble(String s)
	{
		try {
			return Double.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	public static Double parseDoubleOrNull(String s) { return parseDouble(s); }

	// whole numbers lose their ".0"
	public static String formatNumber(double d)
	{
		// e.g. 3.0 gives "3" and 2.5 gives "2.5"; from 1e15 up the double form is kept, so 1e20
		// gives "1.0E20".
		if (d == Math.rint(d) && Math.abs(d) < 1e15)
			return String.valueOf((long) d);
		return String.valueOf(d);
	}

	// formatted in the default locale, so decimals use its separator
	public static String format(String format, Object[] args)
	{
		// e.g. "%.1f" with 1.5 gives "1,5" in a locale that uses a decimal comma.
		return String.format(Locale.getDefault(), format, args);
	}

	public static String formatMessage(String format, Object[] args)
	{
		return format(format, args);
	}

	public static String padNumber(int n)
	{
		// e.g. 7 gives "07"; 12 and negative numbers are unchanged.
		return (n < 10 && n >= 0) ? "0" + n : String.valueOf(n);
	}

	public static String formatIpAddress(int ip)
	{
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
	}

	// Wi-Fi channel of a frequency in MHz, -1 when outside the bands
	public static int frequencyToChannel(float mhz)
	{
		// e.g. 2437 gives (2437-2407)/5 = 6, 5180 gives 36 and 5955 gives 1 in the 6 GHz band;
		// 2484 is handled on its own as 14.
		int f = Math.round(mhz);
		if (f == 2484)
			return 14;
		if (f >= 2412 && f < 2484)
			return (f - 2407) / 5;
		if (f >= 5000 && f < 5925)
			return (f - 5000) / 5;
		if (f >= 5925 && f <= 7125)
			return (f - 5950) / 5;
		return -1;
	}

	// 0..255 to a view alpha of 0..1
	public static float toAlpha(int alpha)
	{
		// Values above 255 are capped, so 300 gives the same 1.0 as 255.
		return Math.min(255, alpha) / 255f;
	}

	public static long stableHash(String s)
	{
		// CRC32 of the UTF-8 bytes, an unsigned 32-bit value kept in a long.
		CRC32 crc = new CRC32();
		crc.update(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return crc.getValue();
	}

	// a hash in 0..99999
	public static int stringHash(String s)
	{
		// The remainder lies in -99999..99999 before Math.abs, so the result fits in five digits.
		return Math.abs(s.hashCode() % 100000);
	}

	// ---- arrays and lists

	public static boolean isEmpty(Collection c) { return c == null || c.isEmpty(); }

	public static boolean isEmpty(Object[] a) { return a == null || a.length == 0; }

	public static boolean isEmptyArray(Object[] a) { return isEmpty(a); }

	public static boolean isEmptyCollection(Collection c) { return isEmpty(c); }

	public static boolean isNullOrEmpty(Collection c) { return isEmpty(c); }

	public static int indexOf(String s, String[] a)
	{
		// A null array gives -1, and null entries are skipped, so a null s never matches.
		if (a != null)
			for (int i = 0; i < a.length; i++)
				if (a[i] != null && a[i].equals(s))
					return i;
		return -1;
	}

	public static int indexOfString(String s, String[] a) { return indexOf(s, a); }

	public static boolean containsItem(String s, String[] a) { return indexOf(s, a) != -1; }

	public static int indexOf(int n, int[] a)
	{
		if (a != null)
			for (int i = 0; i < a.length; i++)
				if (a[i] == n)
					return i;
		return -1;
	}

	public static int indexIn(int n, int[] a) { return indexOf(n, a); }

	public static int indexOfInt(int n, int[] a) { return indexOf(n, a); }

	public static int indexOfInt(int n, List list) { return indexOfObject(Integer.valueOf(n), list); }

	public static int indexOfObject(Object o, List list) { return (list == null) ? -1 : list.indexOf(o); }

	public static String[] concat(String[][] parts)
	{
		List all = new ArrayList();
		for (String[] part : parts)
			if (part != null)
				all.addAll(Arrays.asList(part));
		// Null parts are skipped; the order of parts and of their items is kept.
		return toStringArray(all);
	}

	public static String[] toStringArray(Collection c)
	{
		// The array is sized to the collection, so toArray fills it directly and does not make
		// another.
		return (String[]) c.toArray(new String[c.size()]);
	}

	public static ArrayList toList(Collection c) { return new ArrayList(c); }

	public static List copyList(Collection c) { return new ArrayList(c); }

	// the names that contain text, ignoring case
	public static List findMatches(String[] names, String text)
	{
		List matches = new ArrayList();
		// Both sides are lowercased, so "wifi" matches "WiFi On".
		String lower = text.toLowerCase();
		for (String name : names)
			if (name.toLowerCase().contains(lower))
				matches.add(name);
		return matches;
	}

	public static List filterMatching(String[] names, String text) { return findMatches(names, text); }

	// sorted names, as a list
	public static List joinNames(Collection names)
	{
		ArrayList list = new ArrayList(names);
		sortStrings(list);
		return list;
	}

	public static String joinWith(Collection items, char separator)
	{
		return joinWith(String.valueOf(separator), items);
	}

	public static String joinWith(String separator, Collection items)
	{
		StringBuilder sb = new StringBuilder();
		// The separator goes only between items, so an empty collection gives "" and a single item
		// gives just that item.
		for (Iterator it = items.iterator(); it.hasNext(); ) {
			sb.append(it.next());
			if (it.hasNext())
				sb.append(separator);
		}
		return sb.toString();
	}

	public static String join(Collection items) { return joinWith(",", items); }

	public static String join(Collection items, char separator) { return joinWith(items, separator); }

	public static String join(Collection items, String separator) { return joinWith(separator, items); }

	public static String joinList(Collection items) { return join(items); }

	public static String listToString(Collection items) { return join(items); }

	public static String arrayToString(Object[] items)
	{
		// A null array gives the text "null"; otherwise items are joined with commas.
		return (items == null) ? "null" : join(Arrays.asList(items));
	}

	public static void sortStrings(List strings)
	{
		// Case-insensitive, so "apple" sorts before "Banana".
		Collections.sort(strings, String.CASE_INSENSITIVE_ORDER);
	}

	public static void sortList(List list) { sortStrings(list); }

	// a comparator that breaks its contract is logged, not thrown
	public static void sortList(List list, Comparator comparator, String logTag, String what)
	{
		try {
			Collections.sort(list, comparator);
		} catch (IllegalArgumentException e) {
			TaskerLog.logException(logTag, what, e);
		}
	}

	public static void sort(String[] items, Comparator comparator, String logTag)
	{
		// Arrays.asList is backed by items, so sorting the list sorts the array in place; null
		// comparator or tag fall back to case-insensitive order and TAG.
		List list = Arrays.asList(items);
		sortList(list, (comparator == null) ? String.CASE_INSENSITIVE_ORDER : comparator, (logTag == null) ? TAG : logTag, "sort");
	}

	public static Long[] sortedKeys(Set<Long> keys, boolean descending)
	{
		List<Long> list = new ArrayList<Long>(keys);
		// Sorted ascending first, then reversed when descending is asked for.
		Collections.sort(list);
		if (descending)
			Collections.reverse(list);
		return list.toArray(new Long[list.size()]);
	}

	// ---- system and settings

	public static int getSdkInt() { return Build.VERSION.SDK_INT; }

	public static int getSdkVersion() { return Build.VERSION.SDK_INT; }

	public static int sdkVersion() { return Build.VERSION.SDK_INT; }

	public static int getApiLevel() { return Build.VERSION.SDK_INT; }

	public static boolean isLollipopOrLater() { return Build.VERSION.SDK_INT >= 21; }

	// material buttons show their text in capitals, and append loses against that transformation
	public static boolean buttonsAreAllCaps() { return isLollipopOrLater(); }

	public static boolean needsSetText() { return isLollipopOrLater(); }

	// an exported app (Kid), running in its own package, is the alternative build
	public static boolean isAltBuild() { return !AppInfo.getPackage().equals(AppInfo.getKidPackage()); }

	public static void checkDebugBuild()
	{
		// Any build type other than "user", such as a userdebug build, is logged as a warning.
		if (!"user".equals(Build.TYPE))
			TaskerLog.logWarning(TAG, "running on a " + Build.TYPE + " build", false);
	}

	public static boolean isMainThread() { return Looper.myLooper() == Looper.getMainLooper(); }

	// a clipboard write needs a looper on the calling thread
	public static void reset()
	{
		// Looper.prepare throws if the thread already has a looper, hence the check.
		if (Looper.myLooper() == null)
			Looper.prepare();
	}

	public static Thread.State getThreadState(Thread t) { return (t == null) ? null : t.getState(); }

	public static Thread.State threadState(Thread t) { return getThreadState(t); }

	public static String getVersionInfo(boolean withCode)
	{
		Context context = ActivityThread.currentApplication();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// e.g. "1.2" or, with withCode, "1.2 (45)"; if the package can't be found its name is
			// returned instead.
			return info.versionName + (withCode ? " (" + info.versionCode + ")" : "");
		} catch (PackageManager.NameNotFoundException e) {
			return context.getPackageName();
		}
	}

	public static boolean hasRestriction()
	{
		UserManager um = (UserManager) ActivityThread.currentApplication().getSystemService(Context.USER_SERVICE);
		// True when the current user has any restriction at all, of any kind.
		return um != null && !um.getUserRestrictions().isEmpty();
	}

	public static boolean hasSensor(Context context, int type)
	{
		SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// True only when the service exists and reports a default sensor of that type.
		return sm != null && sm.getDefaultSensor(type) != null;
	}

	public static boolean checkFeature(Context context, int sensorType) { return hasSensor(context, sensorType); }

	// whether a content provider serves the authority, such as "sms"
	public static boolean hasFeature(PackageManager pm, String authority)
	{
		// Flags 0 means a plain lookup; null means no installed provider claims the authority.
		return pm.resolveContentProvider(authority, 0) != null;
	}

	public static boolean isAppInstalled(PackageManager pm, String authority) { return hasFeature(pm, authority); }

	public static boolean supportsUnreadMessages(PackageManager pm) { return hasFeature(pm, "sms"); }

	public static boolean hasHomeLauncher(PackageManager pm)
	{
		// True when some installed activity can act as the home screen.
		return pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0) != null;
	}

	public static int getBatteryLevel(Bundle extras)
	{
		int level = extras.getInt("level", -1);
		int scale = extras.getInt("scale", 100);
		// Battery broadcast extras give level out of scale, e.g. 45 out of 50 is 90; a missing
		// level or a scale of zero or less gives -1.
		return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
	}

	public static InputMethodInfo getCurrentInputMethod(Context context)
	{
		// The default input method setting holds an id, which is matched against the installed
		// methods; no match gives null.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (id != null && imm != null)
			for (InputMethodInfo info : imm.getInputMethodList())
				if (id.equals(info.getId()))
					return info;
		return null;
	}

	// subscription 0 is the default data subscription
	public static boolean isDataEnabled(Context context, int subscriptionId)
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return false;
		// A positive id switches to a manager for that subscription; 0 or less keeps the default
		// one.
		if (subscriptionId > 0)
			tm = tm.createForSubscriptionId(subscriptionId);
		try {
			// Without the phone-state permission the query throws SecurityException, which is
			// logged and read as off.
			return tm.isDataEnabled();
		} catch (SecurityException e) {
			TaskerLog.logException(TAG, "isDataEnabled", e);
			return false;
		}
	}

	public static void vibrate(Context context, long millis)
	{
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A length of zero or less does nothing.
		if (v != null && millis > 0)
			v.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
	}

	// a muted stream is unmuted before its volume is set
	public static void prepareStream(Context context, int stream)
	{
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Unmuted with flag 0, so no volume panel or sound is shown.
		if (am != null && am.isStreamMute(stream))
			am.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
	}

	public static void prepareStreamChange(Context context, int stream) { prepareStream(context, stream); }

	public static boolean hasSetting(ContentResolver cr, String name)
	{
		// A setting that exists but holds no value reads as absent too.
		return Settings.System.getString(cr, name) != null;
	}

	// -1 when the setting is unset or unreadable
	public static int getSystemSettingInt(ContentResolver cr, String name)
	{
		try {
			// Any failure while reading, not only a missing setting, gives -1.
			return Settings.System.getInt(cr, name, -1);
		} catch (Exception e) {
			TaskerLog.logException(TAG, "getSystemSettingInt " + name, e);
			return -1;
		}
	}

	public static int getSettingInt(ContentResolver cr, String name) { return getSystemSettingInt(cr, name); }

	// a global setting, else a system one
	public static int getIntSetting(ContentResolver cr, String name)
	{
		// Integer.MIN_VALUE marks a missing global setting; only then is the system table read,
		// which gives -1 if the setting is absent there too.
		int value = Settings.Global.getInt(cr, name, Integer.MIN_VALUE);
		return (value != Integer.MIN_VALUE) ? value : getSystemSettingInt(cr, name);
	}

	// the setting behind an action code
	public static int readSetting(ContentResolver cr, int code)
	{
		// ActionSpecs maps the action code to a setting name, which is then read as a system
		// setting.
		return getSettingInt(cr, ActionSpecs.getSettingKey(code));
	}

	public static int getSettingValue(ContentResolver cr, int code) { return readSetting(cr, code); }

	public static void setSystemFlag(Context context, boolean on)
	{
		try {
			// Action code 490 selects the key; on writes 1 and off writes 0. Writing system
			// settings without permission throws, which is logged.
			Settings.System.putInt(context.getContentResolver(), ActionSpecs.getSettingKey(490), on ? 1 : 0);
		} catch (Exception e) {
			TaskerLog.logException(TAG, "setSystemFlag", e);
		}
	}

	public static SharedPreferences getPrefs(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences getPreferences(Context context) { return getPrefs(context); }

	public static SharedPreferences getStatePreferences(Context context)
	{
		// A separate preferences file, apart from the default one getPrefs returns.
		return context.getSharedPreferences(STATE_PREFS_NAME, Context.MODE_PRIVATE);
	}

	// changed preferences are offered to the next backup; fromUser marks a change from the UI
	public static void prefsChanged(Context context, boolean fromUser)
	{
		new BackupManager(context).dataChanged();
		TaskerLog.logInfo(TAG, "prefs changed, from user: " + fromUser);
	}

	// ---- intents

	public static boolean startActivity(Context context, Intent intent)
	{
		// Starting from a context that isn't an Activity, such as a service, needs
		// FLAG_ACTIVITY_NEW_TASK or Android refuses.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			TaskerLog.logException(TAG, "startActivity", e);
		} catch (SecurityException e) {
			TaskerLog.logException(TAG, "startActivity", e);
		}
		return false;
	}

	public static boolean startIntent(Context context, Intent intent) { return startActivity(context, intent); }

	public static boolean stopService(Context context, Class serviceClass)
	{
		return context.stopService(new Intent(context, serviceClass));
	}

	// a proxy activity started from the service gets its own task and stays out of recents
	public static void prepareIntent(Intent intent)
	{
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	}

	public static boolean launchDeviceAdmin(Context context)
	{
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		// Names this app's own admin receiver as the component the user is asked to enable.
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(context, MyDeviceAdminReceiver.class));
		return startActivity(context, intent);
	}

	public static Intent getMediaMountedIntent()
	{
		return new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(getExternalRoot()));
	}

	// the system settings power widget; the caller sets the setting as data
	public static Intent newPowerWidgetIntent()
	{
		Intent intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		return intent;
	}

	// ---- display

	public static int dpToPx(int dp)
	{
		// Uses the system display density, e.g. 10 dp at density 2.75 gives 27.5, rounded to 28
		// px.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int paddingForBorder(int borderWidth) { return dpToPx(borderWidth); }

	// three quarters of a pixel size, in sp for TextView.setTextSize
	public static float smallTextSize(int px)
	{
		// e.g. 40 px at a scaled density of 2 gives 30 px, which is 15 sp.
		return px * 0.75f / Resources.getSystem().getDisplayMetrics().scaledDensity;
	}

	public static boolean isLandscape(Context context)
	{
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	// a context bound to the default display
	public static Context getDisplayInfo(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Without a WindowManager the context passed in is returned unchanged.
		return (wm == null) ? context : context.createDisplayContext(wm.getDefaultDisplay());
	}

	// ---- views

	public static String getText(TextView view)
	{
		CharSequence text = view.getText();
		// A null text reads as "", so callers can compare without a null check.
		return (text == null) ? "" : text.toString();
	}

	// text is only set when it differs, so the cursor stays put
	public static void setText(TextView view, String text)
	{
		if (!getText(view).equals(text))
			view.setText(text);
	}

	public static void setTextSafe(TextView view, String text)
	{
		// A null view is ignored and null text clears the field.
		if (view != null)
			setText(view, (text == null) ? "" : text);
	}

	public static void setEditText(EditText edit, String text)
	{
		setText(edit, text);
		moveCursorToEnd(edit);
	}

	public static void moveCursorToEnd(EditText edit)
	{
		// Placed after the text is set, so the cursor lands at the end of the new text.
		edit.setSelection(edit.getText().length());
	}

	public static void tidyEdit(EditText edit) { moveCursorToEnd(edit); }

	public static void insertAtCursor(EditText edit, String text)
	{
		Editable editable = edit.getText();
		// With no cursor the selection reads -1, so start is clamped to 0; the order is
		// normalised, so a selection from 5 back to 2 replaces 2..5.
		int start = Math.max(0, Math.min(edit.getSelectionStart(), edit.getSelectionEnd()));
		int end = Math.max(edit.getSelectionStart(), edit.getSelectionEnd());
		editable.replace(start, Math.max(start, end), text);
	}

	public static void requestFocusSafe(View view)
	{
		// Views that can't take focus are left alone.
		if (view != null && view.isFocusable())
			view.requestFocus();
	}

	public static void setEnabledIf(View view, boolean enabled)
	{
		if (view != null)
			view.setEnabled(enabled);
	}

	public static void setLabelText(Activity activity, int viewId, int stringId)
	{
		((TextView) activity.findViewById(viewId)).setText(ResourceUtil.getString(activity, stringId));
	}

	public static void setHelpText(Activity activity, int viewId, int stringId) { setLabelText(activity, viewId, stringId); }

	// the list is only as high as its rows, up to maxHeight
	public static void setMaxHeight(ListView list, int maxHeight)
	{
		ListAdapter adapter = list.getAdapter();
		int height = 0;
		if (adapter != null)
			for (int i = 0; i < adapter.getCount() && height < maxHeight; i++) {
				View row = adapter.getView(i, null, list);
				row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				height += row.getMeasuredHeight() + list.getDividerHeight();
			}
		ViewGroup.LayoutParams lp = list.getLayoutParams();
		if (lp != null) {
			// If the list has no layout params yet, nothing changes.
			lp.height = Math.min(height, maxHeight);
			list.setLayoutParams(lp);
		}
	}

	// flags -1 means the default; delayMillis > 0 runs it later on the UI thread
	public static void setSoftKeyboard(Context context, final View view, final boolean show, final int flags, long delayMillis)
	{
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null)
			return;
		Runnable r = new Runnable() {
			public void run() {
				if (show) {
					view.requestFocus();
					// A negative flags value picks SHOW_IMPLICIT when showing and 0 when hiding.
					imm.showSoftInput(view, (flags < 0) ? InputMethodManager.SHOW_IMPLICIT : flags);
				} else
					imm.hideSoftInputFromWindow(view.getWindowToken(), (flags < 0) ? 0 : flags);
			}
		};
		// With no delay it runs at once on the calling thread, which has to be the UI thread
		// because it touches views.
		if (delayMillis > 0)
			uiHandler.postDelayed(r, delayMillis);
		else
			r.run();
	}

	public static void showSoftKeyboard(Context context, View view, boolean show, int flags, long delayMillis)
	{
		setSoftKeyboard(context, view, show, flags, delayMillis);
	}

	public static void configureEditText(Context context, EditText edit, boolean showKeyboard, int flags, long delayMillis)
	{
		moveCursorToEnd(edit);
		setSoftKeyboard(context, edit, showKeyboard, flags, delayMillis);
	}

	// the cell list is shown again after delayMillis; replace drops an update still pending
	public static void scheduleUpdate(final StateEdit edit, long delayMillis, boolean replace)
	{
		if (replace)
			uiHandler.removeCallbacksAndMessages(edit);
		// The edit is the token of the post, which is what lets removeCallbacksAndMessages(edit)
		// drop it; postAtTime counts in uptimeMillis, which stops while the device is in deep
		// sleep.
		uiHandler.postAtTime(new Runnable() {
			public void run() {
				edit.updateCellDisplay();
			}
		}, edit, SystemClock.uptimeMillis() + delayMillis);
	}

	public static ArrayAdapter makeStringAdapter(Context context, String[] labels)
	{
		ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, labels);
		// The closed spinner shows labels in the compact layout, and the drop-down list uses the
		// spaced one.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	public static ArrayAdapter makeSpinnerAdapter(Context context, int arrayId)
	{
		return makeStringAdapter(context, ResourceUtil.getStringArray(context, arrayId));
	}

	public static ArrayAdapter createSpinnerAdapter(Context context, int arrayId) { return makeSpinnerAdapter(context, arrayId); }

	// ---- messages

	// false, so a validation can return it
	private static boolean toast(Context context, String text, int length)
	{
		// Must be called on a thread with a looper, normally the UI thread, for the toast to show.
		Toast.makeText(context, text, length).show();
		return false;
	}

	public static void showToast(Context context, int id, Object... args)
	{
		toast(context, ResourceUtil.getString(context, id, args), Toast.LENGTH_SHORT);
	}

	public static boolean showToastText(Context context, String format, Object... args)
	{
		// With no args the text is shown as it is, so a '%' in plain text isn't read as a format
		// code.
		return toast(context, (args.length == 0) ? format : format(format, args), Toast.LENGTH_SHORT);
	}

	public static void showLongToast(Context context, String text) { toast(context, text, Toast.LENGTH_LONG); }

	public static void showMessage(Context context, int id, Object... args) { showToast(context, id, args); }

	public static void showInfo(Context context, int id, Object... args) { showToast(context, id, args); }

	public static void showInfoText(Context context, String format, Object... args) { showToastText(context, format, args); }

	public static boolean showNotice(Context context, int id, Object... args)
	{
		return toast(context, ResourceUtil.getString(context, id, args), Toast.LENGTH_LONG);
	}

	public static void showWarning(Context context, int id, Object... args) { showNotice(context, id, args); }

	public static void showWarning(Context context, String text) { showLongToast(context, text); }

	public static void showWarningText(Context context, String format, Object... args)
	{
		// Shown with the long duration, unlike showToastText.
		showLongToast(context, (args.length == 0) ? format : format(format, args));
	}

	public static boolean showError(Context context, int id, Object... args) { return showNotice(context, id, args); }

	// a dialog with an OK button; false, so validation can return it
	public static boolean showAlertMessage(Activity activity, String message)
	{
		// OK only dismisses the dialog, because its listener is null.
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
		return false;
	}

	public static boolean showErrorDialog(Activity activity, int id, Object... args)
	{
		return showAlertMessage(activity, ResourceUtil.getString(activity, id, args));
	}

	public static boolean showAlert(Activity activity, int id) { return showErrorDialog(activity, id); }
}
