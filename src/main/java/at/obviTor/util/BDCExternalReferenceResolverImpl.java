/*
 * Resolves references met during XML processing into input streams. resolve absolutizes the
 * reference against the stored base, then picks a handler from the reference's own text prefix:
 * HTTPS through IAIK's TLS stack pinned to TLS 1.2 and AES-CBC suites, plain HTTP through the JDK,
 * local files, or an LDAP helper. Each failure leaves as an ExternalReferenceResolverException.
 */
package at.obviTor.util;

import iaik.ixsil.exceptions.ExternalReferenceResolverException;
import iaik.ixsil.util.ExternalReferenceResolverInterface;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.protocol.https.Handler;
import iaik.protocol.https.HttpsURLConnection;
import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BDCExternalReferenceResolverImpl implements ExternalReferenceResolverInterface {
	protected URI base_;

	public BDCExternalReferenceResolverImpl(URI base) {

		Utils.checkArgForNull(base, "base");
		Utils.checkArgForCondition("base", base.isAbsolute() == false);

		base_ = base;
	}

	public InputStream resolve(URI uri) throws ExternalReferenceResolverException {

		InputStream resolvedInput = null;

		Utils.checkArgForNull(uri, "uri");

		URI resolvedURI = null;

		try {
			// Only the reference-stripped form of uri is absolutized; a failure is reported as .01
			// with both the base and the uri text.
			resolvedURI = URI.absolutizeURI(base_, new URI(uri.getURIWithoutReference()));
		} catch (Exception e) {
			Object[] params = new Object[] { base_.toString(), uri.toString() };
			throw new ExternalReferenceResolverException("ExternalReferenceResolver.01", params, e);
		}

		// determine used scheme (HTTP, HTTPS, FILE, LDAP)

		int scheme = 0;

		try {

			// The scheme is read from the original uri text, not resolvedURI, so a relative
			// reference without a scheme prefix keeps 0 and ends in the default case.
			String schemeString = uri.toString();

			if (schemeString.startsWith("http")) {
				scheme = 2;
			}

			if (schemeString.startsWith("https")) {
				scheme = 1;
			}

			if (schemeString.startsWith("file")) {
				scheme = 3;
			}

			if (schemeString.toLowerCase().startsWith("ldap")) {
				scheme = 4;
			}

			switch (scheme) {

				case 1:

					// we handle an HTTPS request

					URL httpdUrl = new URL(null, resolvedURI.toString(), new iaik.protocol.https.Handler());
					// The explicit IAIK Handler makes openConnection return IAIK's
					// HttpsURLConnection, which this cast relies on.
					HttpsURLConnection httpdConnection = (HttpsURLConnection) httpdUrl.openConnection();

					httpdConnection.setInstanceFollowRedirects(true);

					SSLContext context = new SSLClientContext();
					// TLS 1.2
					context.setAllowedProtocolVersions(771, 771);
					context.setEnabledCipherSuites(new CipherSuite[] { CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
							CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA, CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
							CipherSuite.TLS_DH_DSS_WITH_AES_256_CBC_SHA, CipherSuite.TLS_DH_RSA_WITH_AES_256_CBC_SHA,
							CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
							CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_DH_DSS_WITH_AES_128_CBC_SHA,
							CipherSuite.TLS_DH_RSA_WITH_AES_128_CBC_SHA });

					httpdConnection.setSSLContext(context);

					// BDC_up_s must be set, because toString is called on it; the value "none"
					// omits the header, and any other value is sent verbatim. A missing property
					// surfaces as .02 from the outer catch.
					if (System.getProperty("BDC_up_s").toString().equals("none") != true) {
						httpdConnection.setRequestProperty("Https-Proxy-Authorization", System
								.getProperty("BDC_up_s").toString());
					}

					resolvedInput = httpdConnection.getInputStream();
					break;

				case 2:

					// we handle an HTTP request

					URL httpUrl = new URL(resolvedURI.toString());
					HttpURLConnection httpConnection = (HttpURLConnection) httpUrl.openConnection();

					httpConnection.setInstanceFollowRedirects(true);

					// Same rule as the HTTPS branch, using BDC_up.
					if (System.getProperty("BDC_up").toString().equals("none") != true) {
						httpConnection.setRequestProperty("Proxy-Authorization", System
								.getProperty("BDC_up").toString());
					}

					resolvedInput = httpConnection.getInputStream();

					break;

				case 3:

					// we handle a FILE request

					java.net.URI fileuri = new java.net.URI(uri.toString());

					// a relative reference such as file:xsldata1.xml names a file in the working directory
					File file = fileuri.isOpaque() ? new File(fileuri.getSchemeSpecificPart()) : new File(fileuri);
					// The file is located from the original uri, not from the absolutized one that
					// the web branches use.
					resolvedInput = new FileInputStream(file);

					break;

				case 4:

					// we handle an LDAP request

					LdapURLResolver ldapURLResolver = new LdapURLResolver(schemeString);
					resolvedInput = ldapURLResolver.getInputStream();

					break;

				default:

					Object[] params = new Object[] { resolvedURI.toString() };
					// Thrown inside the try, so the catch below wraps it again under the same
					// code.
					throw new ExternalReferenceResolverException("ExternalReferenceResolver.02", params);

			}

		} catch (Exception e) {

			// resolvedURI is never null here, because the first try either assigned it or threw.
			Object[] params = new Object[] { resolvedURI.toString() };
			throw new ExternalReferenceResolverException("ExternalReferenceResolver.02", params, e);
		}

		return resolvedInput;
	}

	/**
	 * Unlike the constructor, no null or absoluteness checks are applied.
	 */
	public void setBaseURI(URI base) {

		base_ = base;

	}
}
