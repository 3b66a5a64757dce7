package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact lookups for states, events and contact tests, and the contact picker of the editors. A
 * contact is named by its display name or one of its phone numbers.
 */
public final class ContactQuery {

	private static final int REQUEST_CODE = 4731;

	/**
	 * True when the pattern (StringMatcher syntax) matches the number itself or the display name
	 * of the contact holding that number. A null number never matches.
	 */
	public static boolean matchContact(ContentResolver resolver, String pattern, String number) {
		if (number == null)
			return false;
		if (StringMatcher.matches(pattern, number))
			return true;
		String name = lookupName(resolver, number);
		return name != null && StringMatcher.matches(pattern, name);
	}

	private static String lookupName(ContentResolver resolver, String number) {
		String name = null;
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			cursor = resolver.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				name = cursor.getString(0);
		}
		catch (RuntimeException e) {
			// no contacts permission or provider
			TaskerLog.logWarn("ContactQuery", "lookupName: " + e.getMessage());
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return name;
	}

	public static boolean isRequestCode(int requestCode) {
		return requestCode == REQUEST_CODE;
	}

	/**
	 * Opens the system picker on phone numbers, or on whole contacts when wholeContacts is set;
	 * the choice comes back through handleResult. False when no picker is installed.
	 */
	public static boolean pick(Activity activity, EditText target, boolean wholeContacts) {
		Uri uri = wholeContacts ? ContactsContract.Contacts.CONTENT_URI : ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		try {
			activity.startActivityForResult(new Intent(Intent.ACTION_PICK, uri), REQUEST_CODE);
			return true;
		}
		catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Puts the picked contact into target: mode 0 its name, 1 its number, 2 its name or, without
	 * one, its number. replace overwrites the text, otherwise the value is added as one more '/'
	 * alternative. A cancelled pick is no error; false means the contact could not be read.
	 */
	public static boolean handleResult(int requestCode, int resultCode, Intent data, ContentResolver resolver, EditText target, int mode, boolean replace) {
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return true;
		String name = null, number = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(data.getData(), null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				name = nameColumn == -1 ? null : cursor.getString(nameColumn);
				number = numberColumn == -1 ? null : cursor.getString(numberColumn);
			}
		}
		catch (RuntimeException e) {
			TaskerLog.logWarn("ContactQuery", "handleResult: " + e.getMessage());
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		String value = (mode == 1) ? number : ((mode == 2 && TextUtils.isEmpty(name)) ? number : name);
		if (TextUtils.isEmpty(value))
			return false;
		String old = target.getText().toString();
		target.setText((replace || old.length() == 0) ? value : old + "/" + value);
		return true;
	}

	// -1 when no contact has that number or display name
	private static long findContactId(ContentResolver resolver, String contact) {
		long id = -1;
		Cursor cursor = null;
		try {
			cursor = resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact)),
					new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				if (cursor != null)
					cursor.close();
				cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID },
						ContactsContract.Contacts.DISPLAY_NAME + " = ? COLLATE NOCASE", new String[] { contact }, null);
			}
			if (cursor != null && cursor.moveToFirst())
				id = cursor.getLong(0);
		}
		catch (RuntimeException e) {
			TaskerLog.logWarn("ContactQuery", "findContactId: " + e.getMessage());
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return id;
	}

	// one column of the contact's row, null for an unknown contact
	public static String getContactValue(ContentResolver resolver, String contact, String column) {
		long id = findContactId(resolver, contact);
		if (id == -1)
			return null;
		String value = null;
		Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { column },
				ContactsContract.Contacts._ID + " = ?", new String[] { String.valueOf(id) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				value = cursor.getString(0);
			cursor.close();
		}
		return value;
	}

	/**
	 * The contact's data rows of one mime type, each row's non-empty columns joined by separator
	 * (only the first column without one); null for an unknown contact.
	 */
	public static List<String> getDataValues(ContentResolver resolver, String contact, String mimeType, String[] columns, String separator) {
		return getData(resolver, contact, mimeType, null, columns, separator);
	}

	// type 1 home, 2 work
	public static List<String> getAddresses(ContentResolver resolver, String contact, int type) {
		return getData(resolver, contact, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				String.valueOf(type), new String[] { ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS }, null);
	}

	public static List<String> getBirthdays(ContentResolver resolver, String contact) {
		return getData(resolver, contact, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
				String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY),
				new String[] { ContactsContract.CommonDataKinds.Event.START_DATE }, null);
	}

	private static List<String> getData(ContentResolver resolver, String contact, String mimeType, String type, String[] columns, String separator) {
		long id = findContactId(resolver, contact);
		if (id == -1)
			return null;
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereArgs = { String.valueOf(id), mimeType };
		if (type != null) {
			where += " AND data2 = ?";
			whereArgs = new String[] { whereArgs[0], whereArgs[1], type };
		}
		List<String> values = new ArrayList<String>();
		Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, columns, where, whereArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < (separator == null ? 1 : columns.length); i++) {
					String v = cursor.getString(i);
					if (!TextUtils.isEmpty(v))
						row.append(row.length() > 0 ? separator : "").append(v);
				}
				if (row.length() > 0)
					values.add(row.toString());
			}
			cursor.close();
		}
		return values;
	}

	// the full photo or its thumbnail; null without a contact or photo
	public static Uri getPhotoUri(ContentResolver resolver, String contact, boolean full) {
		String uri = getContactValue(resolver, contact, full ? ContactsContract.Contacts.PHOTO_URI : ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
		return uri == null ? null : Uri.parse(uri);
	}
}
