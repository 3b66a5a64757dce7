package net.ixletro.android.tasker;

/**
 * Thrown when the text form of packed data, or a number in it, cannot be parsed.
 */
public class DataParseException extends RuntimeException {

	public DataParseException(String message) {
		super(message);
	}
}
