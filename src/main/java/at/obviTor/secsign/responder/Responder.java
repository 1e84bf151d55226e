/*
 * Builds and drives a set of plain and TLS socket responders for the local security-layer
 * endpoints. The constructor reads host and port overrides from system properties and creates one
 * responder per distinct endpoint, leaving the other responder fields null. Every later method
 * (start, interrupt, pauseListening, terminate, getSplashWindow) walks those fields in the same
 * fixed order and skips the null ones. The shared bTerminateByUser flag is raised before sockets
 * are interrupted or paused, so a requested stop can be told apart from a failure. processError
 * turns an error code and message into an XML error body whose format depends on the dialog
 * version.
 */
package at.obviTor.secsign.responder;

import at.obviTor.secsign.util.Response;
import at.obviTor.secsign.util.Splash;
import at.obviTor.util.Log;
import at.obviTor.util.jni.Application;

/**
 * implements the startup and interrupting of the webserver
 * determines which Responder must be used (standard or secure)
 */

class Responder
{
	public final static int TIMEOUT = 5000;
	/**
	 * The two bytes are ASCII carriage return and line feed, the CRLF line terminator.
	 */
	public final static byte[] EOL = new byte[]{0x0d, 0x0a};

	/**
	 * Set to true by interrupt, pauseListening and terminate. SecureSocketResponder.run reads it
	 * and logs socket failures at level 2 instead of level 0 when the stop was requested.
	 */
	public boolean bTerminateByUser;

	/**
	 * Only the fields matching the configured endpoints are created and the others stay null,
	 * which is why every method below checks each one for null.
	 */
	private SocketResponder socketResponder;
	private SocketResponder socketResponder2;
	private SocketResponder socketResponder3;
	private SocketResponder socketResponder4;
	private SecureSocketResponder SSResponder;
	private SecureSocketResponder SSResponder2;
	private SecureSocketResponder SSResponder3;
	private WebClient pWindow;

	private Log log = Log.getInstance();

	/**
	 * Konstruktor setzt die Variablen
	 *
	 * @param frame Ein Objekt des WindowModuls
	 */
	public Responder(WebClient frame)
	{
		log.write("class Responder: constructor:", 2);

		this.pWindow = frame;

		int port = 20000;
		int port2 = 3495;
		int port2HTTP = 3495;
		int portSSL2 = 3496;
		int port2HTTPS = 3496;
		String host = "127.0.0.1";
		String host2 = "127.0.0.1";
		String host2HTTP = "127.0.0.1";
		String hostSSL2 = "127.0.0.1";
		String host2HTTPS = "127.0.0.1";
		String s = System.getProperty("BDC.Security-Layer.HTTP.PORT");
		// A non-empty property that is not a number makes Integer.parseInt throw
		// NumberFormatException out of the constructor, and then no responder is created.
		if (s!=null && s.length()>0) port = Integer.parseInt(s);
		s = System.getProperty("CITIZENCARD.Security-Layer.TCPIP.PORT");
		if (s!=null && s.length()>0) port2 = Integer.parseInt(s);
		s = System.getProperty("CITIZENCARD.Security-Layer.TCPIP.HOST");
		if (s!=null && s.length()>0) host2 = s;
		if (host2.equals("localhost")) host2 = "127.0.0.1";
		s = System.getProperty("CITIZENCARD.Security-Layer.HTTP.PORT");
		if (s!=null && s.length()>0) port2HTTP = Integer.parseInt(s);
		s = System.getProperty("CITIZENCARD.Security-Layer.HTTP.HOST");
		if (s!=null && s.length()>0) host2HTTP = s;
		if (host2HTTP.equals("localhost")) host2HTTP = "127.0.0.1";
		s = System.getProperty("CITIZENCARD.Security-Layer.TLS.PORT");
		if (s!=null && s.length()>0) portSSL2 = Integer.parseInt(s);
		s = System.getProperty("CITIZENCARD.Security-Layer.TLS.HOST");
		if (s!=null && s.length()>0) hostSSL2 = s;
		if (hostSSL2.equals("localhost")) hostSSL2 = "127.0.0.1";
		s = System.getProperty("CITIZENCARD.Security-Layer.HTTPS.PORT");
		if (s!=null && s.length()>0) port2HTTPS = Integer.parseInt(s);
		s = System.getProperty("CITIZENCARD.Security-Layer.HTTPS.HOST");
		if (s!=null && s.length()>0) host2HTTPS = s;
		if (host2HTTPS.equals("localhost")) host2HTTPS = "127.0.0.1";

		int secure = 0;
		String SSLKeyStore = "";
		String SSLKeyStorePW = "";
		boolean useTLS = true;

		// get the install path and the access data from the application
		Application pApp = new Application();
		// pfad is only logged in this constructor. pw is the access data handed to each
		// SecureSocketResponder, which passes it to SWToken.
		String applicationDir = pApp.getInstallDir();
		String pfad = applicationDir + "/config/settings/";
		String pw = pApp.getAccessData();

		log.write("class Responder: path:" + pfad, 2);

		SSLInterface pSSLInterface = null;

		if( host2.equals(host2HTTP) && port2==port2HTTP)
		{
			socketResponder4 = new SocketResponder(this, port2HTTP, host2HTTP);
			log.write("class Responder: constructor: start SocketResponder TCPIP/HTTP " + host2HTTP + ":" + port2HTTP, 2);
		}
		else
		{
			socketResponder2 = new SocketResponder(this, port2, host2);
			log.write("class Responder: constructor: start SocketResponder TCPIP " + host2 + ":" + port2, 2);
			socketResponder3 = new SocketResponder(this, port2HTTP, host2HTTP);
			log.write("class Responder: constructor: start SocketResponder HTTP " + host2HTTP + ":" + port2HTTP, 2);
		}
		// The responder on port is created in every case, independent of the merging above.
		socketResponder = new SocketResponder(this, port, host);
		log.write("class Responder: constructor: start SocketResponder BDC " + host + ":" + port, 2);

		// useTLS is set to true above, so the TLS responders are always created. They are merged
		// the same way as the plain ones when the TLS and HTTPS host and port match.
		if (useTLS)
		{
			if( hostSSL2.equals(host2HTTPS) && portSSL2==port2HTTPS)
			{
				SSResponder3 = new SecureSocketResponder(this, port2HTTPS, host2HTTPS, pw);
				log.write("class Responder: constructor: start SSocketResponder TLS/HTTPS " + host2HTTPS + ":" + port2HTTPS, 2);
			}
			else
			{
				SSResponder = new SecureSocketResponder(this, portSSL2, hostSSL2, pw);
				log.write("class Responder: constructor: start SSocketResponder TLS " + hostSSL2 + ":" + portSSL2, 2);
				SSResponder2 = new SecureSocketResponder(this, port2HTTPS, host2HTTPS, pw);
				log.write("class Responder: constructor: start SSocketResponder HTTPS " + host2HTTPS + ":" + port2HTTPS, 2);
			}
		}
	}

	/**
	 * Modulmethode - liefert die GUI
	 * @return Das Objekt des WindowModuls
	 */
	public WebClient getParentWindow()
	{
		log.write("class Responder: getParentWindow:", 2);
		return this.pWindow;
	}

	/**
	 * Asks the responders in field order and returns the first non-null splash window, or null
	 * when none of them has one.
	 */
	public Splash getSplashWindow()
	{
		Splash ret = null;
		System.out.println("in getSplashWindow");
		if (socketResponder!=null) ret = socketResponder.getSplashWindow();
		if (ret==null && socketResponder2!=null) ret = socketResponder2.getSplashWindow();
		if (ret==null && socketResponder3!=null) ret = socketResponder3.getSplashWindow();
		if (ret==null && socketResponder4!=null) ret = socketResponder4.getSplashWindow();
		if (ret==null && SSResponder!=null) ret = SSResponder.getSplashWindow();
		if (ret==null && SSResponder2!=null) ret = SSResponder2.getSplashWindow();
		if (ret==null && SSResponder3!=null) ret = SSResponder3.getSplashWindow();
		System.out.println("nach getSplashWindow");
		return ret;
	}
	/**
	 * Unterbricht das Warten auf Daten an allen TCP/IP Sockets
	 */
	public void interrupt()
	{
		log.write("class Responder: interrupt: start", 2);

		// The flag is raised before interrupting so that socket errors caused by the interruption
		// are logged as a requested stop. Each existing responder is interrupted whether or not it
		// is listening.
		this.bTerminateByUser = true;

		if (socketResponder!=null) socketResponder.interruptListening();
		if (socketResponder2!=null) socketResponder2.interruptListening();
		if (socketResponder3!=null) socketResponder3.interruptListening();
		if (socketResponder4!=null) socketResponder4.interruptListening();
		if (SSResponder!=null) SSResponder.interruptListening();
		if (SSResponder2!=null) SSResponder2.interruptListening();
		if (SSResponder3!=null) SSResponder3.interruptListening();

		log.write("class Responder: interrupt: end", 2);
	}

	public void pauseListening()
	{
		log.write("class Responder: pauseListening: start", 2);

		this.bTerminateByUser = true;

		// Unlike interrupt, this pauses only the responders that currently report isListening.
		if (socketResponder!=null && socketResponder.isListening()) socketResponder.pauseListening();
		if (socketResponder2!=null && socketResponder2.isListening()) socketResponder2.pauseListening();
		if (socketResponder3!=null && socketResponder3.isListening()) socketResponder3.pauseListening();
		if (socketResponder4!=null && socketResponder4.isListening()) socketResponder4.pauseListening();
		if (SSResponder!=null && SSResponder.isListening()) SSResponder.pauseListening();
		if (SSResponder2!=null && SSResponder2.isListening()) SSResponder2.pauseListening();
		if (SSResponder3!=null && SSResponder3.isListening()) SSResponder3.pauseListening();

		log.write("class Responder: pauseListening: end", 2);
	}

	/**
	 * Behandelt alle moeglichen Fehler
	 * @param errorCode Code der uns uebermittelt wurde
	 * @param errorMsg
	 * @param iDialog
	 * @return Response Objekt mit der Fehlerantwort
	 */
	public Response processError(int errorCode, String errorMsg, int iDialog)
	{
		log.write("class Responder: processError: start", 2);

		// The XML is stored in the Response as UTF-8 bytes, matching the encoding declared in its
		// header.
		String res_str = getErrorResponseXML(errorCode, errorMsg, iDialog);
		Response r = new Response();
		r.setResponse(res_str.getBytes(java.nio.charset.StandardCharsets.UTF_8));

		log.write("class Responder: processError: end", 2);

		return r;
	}

	/**
	 * Starts each created responder in field order and skips the fields the constructor left null.
	 */
	public void start()
	{
		log.write("class Responder: start: start", 2);

		if (socketResponder!=null) socketResponder.start();
		if (socketResponder2!=null) socketResponder2.start();
		if (socketResponder3!=null) socketResponder3.start();
		if (socketResponder4!=null) socketResponder4.start();
		if (SSResponder!=null) SSResponder.start();
		if (SSResponder2!=null) SSResponder2.start();
		if (SSResponder3!=null) SSResponder3.start();

		log.write("class Responder: start: end", 2);
	}

	/**
	 * Does nothing when isActive reports that at least one created responder is not listening.
	 * Only when all of them are listening does it raise bTerminateByUser, interrupt them, and then
	 * pause those still listening.
	 */
	public void terminate()
	{
		log.write("class Responder: terminate: start", 2);

		if (isActive())
		{
			log.write("class Responder: terminate: isActive", 2);
			return;
		}

		this.bTerminateByUser = true;
		this.interrupt(); // interrupt all threads
		this.pauseListening(); // pause all threads

		log.write("class Responder: terminate: end", 2);
	}

	/* private methods */

	/**
	 * builds the ErrorResponse of the protocol version iDialog
	 *
	 * @param errorCode Fehlercode welcher uns uebermittelt wurde
	 * @param errorMsg
	 * @param iDialog
	 */
	private String getErrorResponseXML(int errorCode, String errorMsg, int iDialog)
	{
		log.write("class Responder: getErrorResponseXML:", 2);

		String res = null;
		String strPrefix = null;

		// The format is chosen by iDialog. A value of 2 or 4 gives sl10-prefixed elements in the
		// sl10 namespace, 3 gives sl12-prefixed elements in the sl12 namespace, and any other
		// value gives unprefixed elements with Code in place of ErrorCode. errorMsg is inserted as
		// is, so a null message appears as the text null. Example: (1000, "x", 3) yields
		// sl12:ErrorResponse containing sl12:ErrorCode 1000 and sl12:Info x.
		if ((iDialog==2)||(iDialog==4))
		{
			strPrefix = "sl10:";
			res = "<?xml version='1.0' encoding='UTF-8'?>"
					+ "<" + strPrefix + "ErrorResponse xmlns:sl10=" + "'http://www.buergerkarte.at/namespaces/securitylayer/20020225#'>\n"
					+ "\t<" + strPrefix + "ErrorCode>" + errorCode + "</" + strPrefix + "ErrorCode>\n"
					+ "\t<" + strPrefix + "Info>" + errorMsg + "</" + strPrefix + "Info>\n"
					+ "</" + strPrefix + "ErrorResponse>";
		}
		else
		{
			if( iDialog == 3 )
			{
				strPrefix = "sl12:";
				res = "<?xml version='1.0' encoding='UTF-8'?>"
						+ "<" + strPrefix + "ErrorResponse xmlns:sl12=" + "'http://www.buergerkarte.at/namespaces/securitylayer/1.2#'>\n"
						+ "\t<" + strPrefix + "ErrorCode>" + errorCode + "</" + strPrefix + "ErrorCode>\n"
						+ "\t<" + strPrefix + "Info>" + errorMsg + "</" + strPrefix + "Info>\n"
						+ "</" + strPrefix + "ErrorResponse>";
			}
			else
			{
				res = "<?xml version='1.0' encoding='UTF-8'?>"
						+ "<ErrorResponse>\n"
						+ "\t<Code>" + errorCode + "</Code>\n"
						+ "\t<Info>" + errorMsg + "</Info>\n"
						+ "</ErrorResponse>";
			}
		}

		return res;
	}

	/**
	 * Es fragt alle vorhandenen Sockets ab ob der Sockets-Thread noch laeuft.
	 *
	 * @return false if all existing threads are listening, true if at least 1 thread is not listening
	 */
	private boolean isActive()
	{
		log.write("class Responder: isActive: start", 2);

		// Each null field counts as satisfied. The result is false when every created responder is
		// listening, including when none exists, and true as soon as one created responder is not
		// listening.
		if( (socketResponder == null || socketResponder.isListening())
				&& (socketResponder2 == null || socketResponder2.isListening())
				&& (socketResponder3 == null || socketResponder3.isListening())
				&& (socketResponder4 == null || socketResponder4.isListening())
				&& (SSResponder == null || SSResponder.isListening())
				&& (SSResponder2 == null || SSResponder2.isListening())
				&& (SSResponder3 == null || SSResponder3.isListening()) )
		{
			log.write("class Responder: isActive: isListening", 2);
			return false;
		}

		log.write("class Responder: isActive: not isListening", 2);

		return true;
	}
}
