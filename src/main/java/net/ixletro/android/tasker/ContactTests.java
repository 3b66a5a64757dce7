/*
 * Maps test option codes to contact properties and reads the chosen property for a contact from
 * the device's contacts provider, returning it as a TestResult. Callers first convert an option
 * code to an ordinal with toPropertyIndex, then pass that ordinal to evaluate. evaluate dispatches
 * on the ContactProperty and delegates the query to ContactQuery. Multi-valued properties are
 * joined into one string with FileUtil.joinList, and photo properties yield a URI string. getNames
 * supplies the display labels from string resources.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.util.List;

public final class ContactTests {
    /**
     * Label resources returned by getNames, in the order listed here.
     */
    private static final int[] resourceIds = { R.string.test_phone_address_home, R.string.test_phone_address_work, R.string.test_phone_birthday, R.string.test_phone_email, R.string.test_phone_name, R.string.test_phone_nickname, R.string.test_phone_org, R.string.test_phone_photo_uri, R.string.test_phone_thumb_uri };

    /**
     * Only option codes 20, 21 and 27 to 30 are mapped; any other code yields -1, so callers must
     * check for it before calling evaluate. For example, option 28 gives the ordinal of
     * ContactName.
     */
    public static int toPropertyIndex(final int option) {
        ContactProperty property = null;
        switch (option) {
            case 20:
                property = ContactProperty.ContactPhotoURI;
                break;
            case 21:
                property = ContactProperty.ContactPhotoThumbURI;
                break;
            case 27:
                property = ContactProperty.ContactEmail;
                break;
            case 28:
                property = ContactProperty.ContactName;
                break;
            case 29:
                property = ContactProperty.ContactNickname;
                break;
            case 30:
                property = ContactProperty.ContactOrg;
                break;
        }

        return ((property == null) ? -1 : property.ordinal());
    }

    public static TestResult evaluate(final Context context, final int option, final String value) {
        // The argument is an ordinal, not an option code. An out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        final ContactProperty property = ContactProperty.values()[option];

        String result = null;

        switch (property) {
            case ContactOrg:
                {
                    // Each organisation row is read from columns data5 and data1, with a newline
                    // passed as the separator argument. A null list leaves the result null.
                    final List<String> orgs = ContactQuery.getDataValues(context.getContentResolver(), value, "vnd.android.cursor.item/organization", new String[] { "data5", "data1" }, "\n");
                    result = (orgs != null) ? FileUtil.joinList(orgs) : null;
                }
                break;
            case ContactNickname:
                {
                    final String colNames[] = new String[] { "data1", "data3", };
                    // Nickname rows are read from data1 and data3, with a comma as the separator
                    // argument.
                    final List<String> nicknames = ContactQuery.getDataValues(context.getContentResolver(), value, "vnd.android.cursor.item/nickname", colNames, ",");
                    result = (nicknames != null) ? FileUtil.joinList(nicknames) : null;
                }
                break;

            case ContactName:
                {
                    result = ContactQuery.getContactValue(context.getContentResolver(), value, "display_name");
                }
                break;

            case ContactAddressHome:
            case ContactAddressWork:
                {
                    // Home and work share one branch; the address type passed is 1 for home and 2
                    // for work.
                    final List<String> addresses = ContactQuery.getAddresses(context.getContentResolver(), value, (property == ContactProperty.ContactAddressHome) ? 1 : 2);
                    result = (addresses != null) ? FileUtil.joinList(addresses) : null;
                }
                break;

            case ContactEmail:
                {
                    final List<String> emails = ContactQuery.getDataValues(context.getContentResolver(), value, "vnd.android.cursor.item/email_v2", new String[] { "data1" }, null);
                    result = (emails != null) ? FileUtil.joinList(emails) : null;
                }
                break;

            case ContactBirthday:
                {
                    final List<String> birthdays = ContactQuery.getBirthdays(context.getContentResolver(), value);
                    result = (birthdays != null) ? FileUtil.joinList(birthdays) : null;
                }
                break;

            case ContactPhotoURI:
            case ContactPhotoThumbURI:
                {
                    // The boolean is true for ContactPhotoURI and false for ContactPhotoThumbURI,
                    // so one call serves both cases.
                    final Uri uri = ContactQuery.getPhotoUri(context.getContentResolver(), value, (property == ContactProperty.ContactPhotoURI));
                    result = (uri != null) ? uri.toString() : null;
                }
                break;
        }

        // A missing value still produces a TestResult whose value is null, never a null result.
        return (new TestResult(result));
    }

    public static String[] getNames(Resources resources) {
        return (ResourceUtil.getStrings(resources, resourceIds));
    }
}
