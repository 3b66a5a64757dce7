package net.ixletro.android.tasker;

/**
 * Mail apps that broadcast package name + ".intent.action.EMAIL_RECEIVED" for a new message.
 */
public final class EmailPackages {
	public static final String[] packageNames = {
		"com.fsck.k9"
	};
}
