/*
 * Checks hostnames by passing each call to the default HttpsURLConnection verifier. The default is
 * read once when the class loads, so later changes to the default are not seen.
 */
package net.ixletro.android.tasker;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class TrustAllHostnameVerifier implements HostnameVerifier {
	private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	final ExecuteService service;

	TrustAllHostnameVerifier(ExecuteService service) {
		this.service = service;
	}

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return platformVerifier.verify(hostname, session);
	}
}
