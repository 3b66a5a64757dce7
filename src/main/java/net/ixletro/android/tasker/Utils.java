package net.ixletro.android.tasker;

import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Small helpers for the HTTP actions: quiet close, charset from a content type, user agent.
 */
public final class Utils {

	private static final String TAG = "Utils";

	public static void closeQuietly(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			TaskerLog.logException(TAG, "close", e);
		}
	}

	// The charset parameter of a Content-Type header such as "text/html; charset=ISO-8859-1",
	// UTF-8 when it is missing or unknown.
	public static Charset getCharset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				String p = part.trim();
				if (p.regionMatches(true, 0, "charset=", 0, 8)) {
					String name = p.substring(8).trim().replace("\"", "");
					try {
						return Charset.forName(name);
					} catch (RuntimeException e) {
						TaskerLog.logException(TAG, "charset " + name, e);
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	// The system's HTTP agent, or one built from the platform when the system has none; mobile
	// marks it as a mobile client.
	public static String getUserAgent(boolean mobile) {
		String agent = System.getProperty("http.agent");
		if (agent == null || agent.length() == 0)
			agent = "Dalvik (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
		if (mobile && !agent.contains("Mobile"))
			agent = agent + " Mobile";
		return agent;
	}
}
