package net.ixletro.android.tasker;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Ringtones of one RingtoneManager type by title: the default's title, the URI of a title and
 * the title of a URI. Null where there is none.
 */
public final class UriHelper {
	public static String getDefaultTitle(Context context, int type) {
		return getTitle(context, type, RingtoneManager.getActualDefaultRingtoneUri(context, type));
	}

	public static String getTitle(Context context, int type, Uri uri) {
		Ringtone ringtone = (uri == null) ? null : RingtoneManager.getRingtone(context, uri);
		return (ringtone == null) ? null : ringtone.getTitle(context);
	}

	public static Uri getUri(Context context, int type, String title) {
		RingtoneManager manager = new RingtoneManager(context);
		manager.setType(type);
		Cursor cursor = manager.getCursor();
		if (cursor == null)
			return null;
		try {
			while (cursor.moveToNext())
				if (TextUtils.equals(title, cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)))
					return manager.getRingtoneUri(cursor.getPosition());
		} finally {
			cursor.close();
		}
		return null;
	}
}
