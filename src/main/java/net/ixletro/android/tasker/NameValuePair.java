/*
 * Stores a key and a value as strings; the int constructor converts the value with String.valueOf.
 */
package net.ixletro.android.tasker;

public final class NameValuePair {
	String key;
	String value;

	public NameValuePair(String key, int value) {
		this.key = key;
		this.value = String.valueOf(value);
	}

	public NameValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
