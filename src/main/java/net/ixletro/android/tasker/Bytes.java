package net.ixletro.android.tasker;

import java.nio.charset.StandardCharsets;

/**
 * Packed text to bytes and back, UTF-8, for handing data through intents and saved state.
 */
public final class Bytes {

	public static byte[] encode(String text) {
		return (text == null) ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	public static String decode(byte[] bytes) {
		return (bytes == null) ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
