/*
 * Sets the JVM's proxy system properties from the text file config/settings/proxy.conf under the
 * install directory, creating the file empty if it is absent. Lines one and two hold host:port for
 * the HTTP and HTTPS proxy, and lines three and four hold user:hexpassword for each. Credentials
 * become Basic values in BDC_up and BDC_up_s, or "none". Each proxy is then probed with a socket,
 * and only proxies whose line parsed and whose probe succeeded are written to the properties.
 * Failures go only to the log, and the method reports true on every path that reaches its end.
 */
package at.obviTor.util;

import at.obviTor.util.jni.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import java.util.Base64;

/**
 * liest aus den Konfigurationsdateien die notwendigen Netzwerkeinstellungen
 * 
 */
public class SetProxy {

	/**
	 * liest die notwendigen Netzwerkeinstellungen
	 * 
	 * @return boolean
	 */
	public static boolean set() {
		boolean bError = false;
		// Stays null when opening fails, so the close below then throws and lands in its generic
		// catch.
		BufferedReader br = null;
		String sProxyHost = null;
		String sProxyPort = null;
		int iProxyError1 = 0;
		String sProxySHost = null;
		String sProxySPort = null;
		int iProxyError2 = 0;
		Log log = Log.getInstance();

		try {
			Application applicationJNI = new Application();
			String rootDir = applicationJNI.getInstallDir();
			File installDir = new File(rootDir + "/config/settings");
			File fProxy = new File(installDir, "proxy.conf");
			if (!fProxy.exists()) {
				fProxy.createNewFile();
			}
			br = new BufferedReader(new FileReader(fProxy));
		} catch (IOException e) {
			log.write("class SetProxy: do: Exception:" + e.getMessage(), 0);
			bError = true;
		}

		if (bError == false) {
			try {
				String line = br.readLine();
				// A line without ':' gives pos -1, so substring throws; a missing line makes line
				// null. Either way the catch marks this proxy as invalid.
				int pos = line.indexOf(":");
				sProxyHost = line.substring(0, pos);
				sProxyPort = line.substring(pos + 1);
			} catch (Exception e) {
				iProxyError1 = 1;
			}

			try {
				String line = br.readLine();
				int pos = line.indexOf(":");
				sProxySHost = line.substring(0, pos);
				sProxySPort = line.substring(pos + 1);
			} catch (Exception e) {
				iProxyError2 = 1;
			}

			// beide ungueltig
			if (iProxyError1 != 0 && iProxyError2 != 0) {
				bError = true;
				log.write("class SetProxy: do: proxy settings konnten nicht gelesen werden", 2);
			}

		}

		String proxyauth1 = null;
		String proxyauth2 = null;

		if (bError == false) {
			try {
				// The current properties become defaults of a fresh Properties, and
				// System.setProperties installs it, so existing lookups still resolve while the
				// two BDC keys are added on top.
				Properties defaultEntries = new Properties(System.getProperties());
				proxyauth1 = br.readLine();
				proxyauth2 = br.readLine();
				int pos = proxyauth1 == null ? -1 : proxyauth1.indexOf(":");
				if (pos >= 0) {
					String user = proxyauth1.substring(0, pos);
					// The password part is hex-decoded and read as UTF-8 before being joined again
					// as user:password.
					String password = new String(SCUtils.fromHex(proxyauth1.substring(pos + 1)), "UTF-8");
					String up = user + ":" + password;

					// For example, "a:b" is stored as "Basic YTpi".
					defaultEntries.setProperty(
							"BDC_up", 
							"Basic " +
							Base64.getEncoder().encodeToString(up.getBytes()));
				}
				else {
					defaultEntries.setProperty("BDC_up", "none");
				}
				int pos2 = proxyauth2 == null ? -1 : proxyauth2.indexOf(":");
				if (pos2 >= 0) {
					String user = proxyauth2.substring(0, pos2);
					String password = new String(SCUtils.fromHex(proxyauth2.substring(pos2 + 1)), "UTF-8");
					String up = user + ":" + password;

					defaultEntries.setProperty(
							"BDC_up_s", 
							"Basic " +
							Base64.getEncoder().encodeToString(up.getBytes()));
				}
				else {
					defaultEntries.setProperty("BDC_up_s", "none");
				}
				System.setProperties(defaultEntries);
			} catch (Exception e) {
				log.write("class SetProxy: do: (proxyauth) Exception:" + e.getMessage(), 2);
			}
		} else {
			// With no readable proxy lines, both credential keys are still defined as "none".
			Properties defaultEntries = new Properties(System.getProperties());
			defaultEntries.setProperty("BDC_up", "none");
			defaultEntries.setProperty("BDC_up_s", "none");
			System.setProperties(defaultEntries);
		}

		try {
			br.close();
		} catch (IOException e) {
			log.write("class SetProxy: do: IOException:" + e.getMessage(), 0);
		} catch (Exception e) {
			log.write("class SetProxy: do: Exception:" + e.getMessage(), 0);
		}

		Socket mySocket = null;

		// Test der Proxyverbindungen
		if (bError == false && sProxyHost != null && sProxyPort != null) {
			try {
				mySocket = new Socket(sProxyHost, Integer.parseInt(sProxyPort));
				mySocket.setSoTimeout(500);
				mySocket.close();
			} catch (UnknownHostException e) {
				log.write(
						"class SetProxy: do: (unknown proxy: " + sProxyHost + ":" + sProxyPort + ") Exception:" + e.getMessage(),
						0);
				iProxyError1 = 1;
			} catch (Exception e) {
				log.write(
						"class SetProxy: do: (proxy " + sProxyHost + ":" + sProxyPort + " nicht erreichbar) Exception:" + e.getMessage(),
						0);
				iProxyError1 = 1;
			}
		}

		// Test der Proxyverbindungen
		if (bError == false && sProxySHost != null && sProxySPort != null) {
			try {
				mySocket = new Socket(sProxySHost, Integer.parseInt(sProxySPort));
				mySocket.setSoTimeout(500);
				mySocket.close();
			} catch (UnknownHostException e) {
				log.write(
						"class SetProxy: do: (unknown proxy: " + sProxySHost + sProxySPort + ") Exception:" + e.getMessage(),
						0);
				iProxyError2 = 1;
			} catch (Exception e) {
				log.write(
						"class SetProxy: do: (proxy " + sProxySHost + ":" + sProxySPort + " nicht erreichbar) Exception:" + e.getMessage(),
						0);
				iProxyError2 = 1;
			}
		}

		// A zero flag here means the HTTPS line parsed and its probe did not fail.
		if (iProxyError2 == 0) {
			if (sProxySHost != null)
				System.getProperties().put("https.proxyHost", sProxySHost);
			if (sProxySPort != null)
				System.getProperties().put("https.proxyPort", sProxySPort);

			log.write(
					"class SetProxy: do: https proxy gesetzt: " + sProxySHost + ":" + sProxySPort,
					2);
			if (proxyauth2 != null) {
				log.write(
						"class SetProxy: do: proxyauth https (user:password): ****",
						2);
			}
		}

		if (iProxyError1 == 0) {
			if (sProxyHost != null)
				System.getProperties().put("proxyHost", sProxyHost);
			if (sProxyPort != null)
				System.getProperties().put("proxyPort", sProxyPort);
			log.write(
					"class SetProxy: do: http proxy gesetzt: " + sProxyHost + ":" + sProxyPort,
					2);
			if (proxyauth1 != null) {
				log.write(
						"class SetProxy: do: proxyauth http (user:password): ****",
						2);
			}
		}
		log.write("class SetProxy: do: end", 2);

		return true;
	}

}
