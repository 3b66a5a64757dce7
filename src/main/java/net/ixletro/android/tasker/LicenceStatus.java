package net.ixletro.android.tasker;

/**
 * What the Licence screen has established about the licence.
 */
public enum LicenceStatus {
	VALID
}
