// Stand-in for iSaSiLk's iaik.protocol.https.HttpsURLConnection: HTTP/1.1 over a JSSE socket set up from the
// iaik SSLContext (the JDK's default TLS settings without one), through an HTTP proxy's CONNECT tunnel when the
// JDK's ProxySelector names one; getSSLSocket() gives the socket the connection used.
package iaik.protocol.https;

import iaik.security.ssl.SSLContext;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

public class HttpsURLConnection extends HttpURLConnection {

  /** Headers the connection writes itself; "Https-Proxy-Authorization" goes to the proxy only. */
  private static final Set<String> OWN_HEADERS =
      Set.of("host", "content-length", "connection", "transfer-encoding", "https-proxy-authorization");

  private SSLContext context;
  private Map<String, List<String>> requestHeaders;
  private javax.net.ssl.SSLSocket socket;
  private boolean proxied;
  private ByteArrayOutputStream body;
  /** The response's status line (name null) and header fields, in order. */
  private final List<String[]> header = new ArrayList<>();
  private InputStream in;

  HttpsURLConnection(URL url) {
    super(url);
  }

  public void setSSLContext(SSLContext context) {
    this.context = context;
  }

  /** The TLS socket of the (last) request, connecting first if needed. */
  public SSLSocket getSSLSocket() throws IOException {
    connect();
    return new SSLSocket(socket);
  }

  public void connect() throws IOException {
    if (connected) {
      return;
    }
    requestHeaders = getRequestProperties();
    String host = url.getHost();
    int port = url.getPort() < 0 ? 443 : url.getPort();
    Proxy proxy = ProxySelector.getDefault().select(URI.create("https://" + url.getAuthority() + "/")).get(0);
    proxied = proxy.type() == Proxy.Type.HTTP;
    InetSocketAddress address = proxied ? (InetSocketAddress) proxy.address() : new InetSocketAddress(host, port);
    Socket plain = new Socket();
    plain.connect(new InetSocketAddress(address.getHostString(), address.getPort()), getConnectTimeout());
    plain.setSoTimeout(getReadTimeout());
    if (proxied) {
      tunnel(plain, host + ":" + port);
    }
    try {
      SSLSocketFactory factory =
          context != null ? context.jsse().getSocketFactory() : (SSLSocketFactory) SSLSocketFactory.getDefault();
      socket = (javax.net.ssl.SSLSocket) factory.createSocket(plain, host, port, true);
    } catch (GeneralSecurityException e) {
      plain.close();
      throw new IOException("cannot set up TLS: " + e, e);
    }
    SSLParameters parameters = socket.getSSLParameters();
    parameters.setEndpointIdentificationAlgorithm("HTTPS");
    socket.setSSLParameters(parameters);
    if (context != null) {
      context.configure(socket);
    }
    socket.startHandshake();
    connected = true;
  }

  private void tunnel(Socket plain, String target) throws IOException {
    String auth = first("Https-Proxy-Authorization");
    plain.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n"
        + (auth != null ? "Proxy-Authorization: " + auth + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    InputStream proxyIn = plain.getInputStream();
    String status = line(proxyIn);
    while (!line(proxyIn).isEmpty()) {
      // the proxy's header fields are not needed
    }
    if (!status.matches("HTTP/\\S+ 200\\b.*")) {
      plain.close();
      throw new IOException("Unable to tunnel through proxy. Proxy returns \"" + status + "\"");
    }
  }

  private String first(String name) {
    for (Map.Entry<String, List<String>> e : requestHeaders.entrySet()) {
      if (name.equalsIgnoreCase(e.getKey())) {
        return e.getValue().get(0);
      }
    }
    return null;
  }

  public OutputStream getOutputStream() throws IOException {
    if (!doOutput) {
      throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
    }
    if (method.equals("GET")) {
      method = "POST";
    }
    connect();
    if (body == null) {
      body = new ByteArrayOutputStream();
    }
    return body;
  }

  /** Sends the request and reads the response's head, following redirects to https URLs if asked to. */
  private void response() throws IOException {
    for (int redirects = 0; in == null; redirects++) {
      connect();
      byte[] content = body != null ? body.toByteArray() : null;
      StringBuilder request = new StringBuilder(method + " " + (url.getFile().isEmpty() ? "/" : url.getFile())
          + " HTTP/1.1\r\nHost: " + url.getAuthority() + "\r\n");
      requestHeaders.forEach((name, values) -> {
        if (name != null && !OWN_HEADERS.contains(name.toLowerCase())) {
          values.forEach(value -> request.append(name).append(": ").append(value).append("\r\n"));
        }
      });
      if (content != null) {
        request.append("Content-Length: ").append(content.length).append("\r\n");
      }
      request.append("Connection: close\r\n\r\n");
      OutputStream out = socket.getOutputStream();
      out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
      if (content != null) {
        out.write(content);
      }
      out.flush();
      InputStream raw = new BufferedInputStream(socket.getInputStream());
      do {
        header.clear();
        header.add(new String[] {null, line(raw)});
        for (String field = line(raw); !field.isEmpty(); field = line(raw)) {
          int colon = field.indexOf(':');
          if (colon > 0) {
            header.add(new String[] {field.substring(0, colon).trim(), field.substring(colon + 1).trim()});
          }
        }
        String[] status = header.get(0)[1].split(" ", 3);
        responseCode = Integer.parseInt(status[1]);
        responseMessage = status.length > 2 ? status[2] : "";
      } while (responseCode == 100);
      String location = field("Location");
      if (instanceFollowRedirects && content == null && location != null && redirects < 20
          && (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308)
          && new URL(url, location).getProtocol().equals("https")) {
        url = new URL(url, location);
        socket.close();
        connected = false;
        continue;
      }
      boolean empty = method.equals("HEAD") || responseCode / 100 == 1 || responseCode == 204 || responseCode == 304;
      String length = field("Content-Length");
      in = empty ? InputStream.nullInputStream()
          : "chunked".equalsIgnoreCase(field("Transfer-Encoding")) ? new Chunked(raw)
          : length != null ? new Limited(raw, Long.parseLong(length)) : raw;
    }
  }

  private static String line(InputStream in) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c < 0) {
        throw new IOException("connection closed in the middle of an HTTP head");
      }
      line.write(c);
    }
    return line.toString(StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
  }

  public InputStream getInputStream() throws IOException {
    response();
    if (responseCode == 404 || responseCode == 410) {
      throw new FileNotFoundException(url.toString());
    } else if (responseCode >= 400) {
      throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
    }
    return in;
  }

  public int getResponseCode() throws IOException {
    response();
    return responseCode;
  }

  public String getResponseMessage() throws IOException {
    response();
    return responseMessage;
  }

  /** Reads the response's head if not yet done; false if that fails. */
  private boolean head() {
    try {
      response();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public String getHeaderField(String name) {
    return head() ? field(name) : null;
  }

  /** The last value of the named field of the response read. */
  private String field(String name) {
    String value = null;
    for (String[] field : header) {
      if (name.equalsIgnoreCase(field[0])) {
        value = field[1];
      }
    }
    return value;
  }

  public String getHeaderFieldKey(int n) {
    return head() && n < header.size() ? header.get(n)[0] : null;
  }

  public String getHeaderField(int n) {
    return head() && n < header.size() ? header.get(n)[1] : null;
  }

  public Map<String, List<String>> getHeaderFields() {
    Map<String, List<String>> fields = new LinkedHashMap<>();
    if (head()) {
      for (String[] field : header) {
        fields.computeIfAbsent(field[0], k -> new ArrayList<>()).add(field[1]);
      }
    }
    return fields;
  }

  public void disconnect() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      // closing anyway
    }
  }

  public boolean usingProxy() {
    return proxied;
  }

  /** A body of known length. */
  private static final class Limited extends FilterInputStream {

    private long left;

    Limited(InputStream in, long length) {
      super(in);
      left = length;
    }

    public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (left <= 0) {
        return -1;
      }
      int n = in.read(b, off, (int) Math.min(len, left));
      left -= Math.max(n, 0);
      return n;
    }
  }

  /** A body in chunked transfer coding. */
  private static final class Chunked extends FilterInputStream {

    private long left;
    private boolean end;

    Chunked(InputStream in) {
      super(in);
    }

    public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (left == 0 && !end) {
        left = Long.parseLong(line(in).split(";")[0].trim(), 16);
        if (left == 0) {
          end = true;
          while (!line(in).isEmpty()) {
            // trailer fields are not needed
          }
        }
      }
      if (end) {
        return -1;
      }
      int n = in.read(b, off, (int) Math.min(len, left));
      if (n < 0) {
        throw new IOException("connection closed in the middle of a chunk");
      }
      left -= n;
      if (left == 0) {
        line(in);
      }
      return n;
    }
  }
}
