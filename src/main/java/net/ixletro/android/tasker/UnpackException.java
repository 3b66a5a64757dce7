package net.ixletro.android.tasker;

/**
 * Thrown when packed data is not of the expected type or lacks a required value.
 */
public class UnpackException extends RuntimeException {

	public UnpackException(String message) {
		super(message);
	}
}
