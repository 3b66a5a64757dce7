package net.ixletro.android.tasker;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate chain; installed by ExecuteService.trustAllHosts for requests that
 * ask to skip certificate checks.
 */
final class TrustAllManager implements X509TrustManager
{
	final ExecuteService service;
	TrustAllManager (ExecuteService eservice)
	{ service = eservice; }

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) { }

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) { }

	@Override
	public final X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
}
