/*
 * Runs a TLS accept loop on one port, using the certificate and private key of a software token
 * opened with the given access data. Each call to run builds a new server context and binds to the
 * port. It then hands every accepted socket to handleClient with true as the second argument,
 * until bInterrupted is set or an exception ends the loop. The server socket is closed in all
 * cases.
 */
package at.obviTor.secsign.responder;

import at.obviTor.secsign.util.SWToken;
import at.obviTor.util.Log;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;
import iaik.security.ssl.SSLSocket;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * Responder accepting TLS connections with the certificate and key of the software token
 */
public class SecureSocketResponder extends SocketResponder
{
	public static final int HTTP_OK = 200;

	/**
	 * Kept so the parent's bTerminateByUser can be read when the loop fails.
	 */
	private Responder responder;

	private int port;
	private String host;
	private String pw;

	private SWToken swToken;

	private Log log;

	private SSLSocket s = null;

	/**
	 * Creates a new Responder object listening on the given port
	 */
	public SecureSocketResponder(Responder parent, int aPort, String pHost, String pw)
	{
		super(parent, aPort, pHost);
		this.responder = parent;

		this.port = aPort;
		this.host = pHost;
		this.pw = pw;

		this.log = Log.getInstance();
	}

	/**
	 * Wartet auf die Daten
	 */
	@Override
	public void run()
	{
		log.write("class SecureSocketResponder: run:", 0);

		// Clearing the flag lets a later run start a new loop after an earlier interruption.
		bInterrupted = false;
		try
		{
			log.write("class SecureSocketResponder: before swToken", 0);
			// get the Certificate and Key from security-token and create the necessary object
			swToken = new SWToken(pw);
			log.write("class SecureSocketResponder: after swToken", 0);

			byte[] certbytes = swToken.getCertificate();
			X509Certificate cert = new X509Certificate(certbytes);
			X509Certificate[] bck = new X509Certificate[1];
			bck[0] = cert;
			PrivateKey key = swToken.getKey();

			KeyAndCert keyAndCert = new KeyAndCert(bck, key);

			SSLServerContext sc = new SSLServerContext();
			// 0x0301 to 0x0303 are the TLS wire codes for versions 1.0 through 1.2, so other
			// versions are refused.
			sc.setAllowedProtocolVersions(0x0301, 0x0303);
			CipherSuite[] cipherSuiteList = new CipherSuite[] {
					CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
					CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
					CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
					CipherSuite.TLS_DH_DSS_WITH_AES_256_CBC_SHA,
					CipherSuite.TLS_DH_RSA_WITH_AES_256_CBC_SHA,
					CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
					CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
					CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
					CipherSuite.TLS_DH_DSS_WITH_AES_128_CBC_SHA,
					CipherSuite.TLS_DH_RSA_WITH_AES_128_CBC_SHA } ;
			sc.setEnabledCipherSuites(cipherSuiteList);
			sc.setDebugStream(System.out);
			System.out.println(sc.getEnabledCipherSuiteList().toString());

			// add the credentials to Server
			sc.addServerCredentials(keyAndCert);
			// Clients are not asked for a certificate, and only the server presents one.
			sc.setRequestClientCertificate(false);
			// bind the socket
			ss = new SSLServerSocket(port,sc);

			log.write("class SecureSocketResponder: after bind", 0);

			// The server socket is bound by port alone, and host appears only in log messages.
			// bInProgress is false while waiting in accept and true while handleClient runs.
			while (!bInterrupted)
			{
				bInProgress = false;

				log.write("class SecureSocketResponder: run: accept incoming connections on port:" + port, 0);
				s = (SSLSocket)ss.accept();

				log.write("class SecureSocketResponder: run: before handleClient", 0);

				bInProgress = true;
				// establish the connection
				handleClient(s,true);
			}
		}
		catch (Exception e)
		{
			// A failure after a requested stop is logged at level 2, and any other failure at
			// level 0, with the same text.
			if (!responder.bTerminateByUser)
			{
				log.write("class SecureSocketResponder: run: socket-error: " + e.getMessage(), 0);
				log.write("class SecureSocketResponder: run: stop Responder " + host + ":" + port + " " + e.getMessage(), 0);
			}
			else
			{
				log.write("class SecureSocketResponder: run: socket-error: " + e.getMessage(), 2);
				log.write("class SecureSocketResponder: run: stop Responder " + host + ":" + port + " " + e.getMessage(), 2);
			}
		}
		finally
		{
			// ss is closed whether the loop ended normally or by an exception, and errors from
			// close are ignored.
			if (ss != null)
			{
				try
				{
					ss.close();
				}
				catch (Exception ignore)
				{
				}
			}
		}
	}
}
