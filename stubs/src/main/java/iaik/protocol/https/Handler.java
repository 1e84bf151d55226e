// Stand-in for iSaSiLk's iaik.protocol.https.Handler: the https URL handler (also found by name through
// java.protocol.handler.pkgs=iaik.protocol); its connections are iaik HttpsURLConnections.
package iaik.protocol.https;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

  protected URLConnection openConnection(URL url) {
    return new HttpsURLConnection(url);
  }

  protected int getDefaultPort() {
    return 443;
  }
}
