package net.ixletro.android.tasker;

/**
 * Contact test properties, in the order of ContactTests' name list.
 */
public enum ContactProperty {
    ContactAddressHome, ContactAddressWork, ContactBirthday, ContactEmail, ContactName, ContactNickname, ContactOrg, ContactPhotoURI, ContactPhotoThumbURI
}
