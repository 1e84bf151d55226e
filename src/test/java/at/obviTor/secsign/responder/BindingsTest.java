/*
 * Drives the running responder through each way a request reaches it: HTTP GET and form POST on
 * 3495, a multipart POST and bare XML on 20000, and bare XML and a form POST over TLS on 3496. The
 * helpers post and multipart build raw HTTP requests, tls sends them over TLS, and xml and
 * assertError parse the XML part of an answer. The second test starts a local HttpServer that
 * serves a stylesheet and records in posted every POST that DataURL makes the responder forward.
 * The third test checks the code, namespace and text of ErrorResponse answers.
 */
package at.obviTor.secsign.responder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The bindings of the responder, the HTTP options StylesheetURL, RedirectURL and DataURL, and its error answers. */
class BindingsTest {

    static final String SL10 = "http://www.buergerkarte.at/namespaces/securitylayer/20020225#";
    /**
     * SL10 is the namespace of the SL 1.0/1.1 schema and SL12 that of SL 1.2; the error test
     * expects the answer in the namespace of the request.
     */
    static final String SL12 = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
    static final String GET_STATUS = "<sl:GetStatusRequest xmlns:sl=\"" + SL12 + "\"/>";
    /**
     * Matched as plain text, so it only matches if the answer writes the prefix sl12 and no
     * whitespace inside the element.
     */
    static final String READY = "<sl12:TokenStatus>ready</sl12:TokenStatus>";

    /**
     * The UTF-8 form of URL encoding, used both for the GET query string and for urlencoded form
     * bodies.
     */
    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    static byte[] post(String contentType, String body) {
        // Content-Length counts UTF-8 bytes, not chars, so a body with "ü" counts 2 for it and the
        // responder reads the whole body.
        return ("POST /http-security-layer-request HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
    }

    /** a multipart/form-data body of (name, value) text fields and one file field file_ */
    static String multipart(String... fields) {
        StringBuilder b = new StringBuilder();
        // Fields are read in pairs, name at the even index and value at the next; an odd count
        // throws ArrayIndexOutOfBoundsException at fields[i + 1]. The boundary XyZ must match the
        // one passed to post in the Content-Type.
        for (int i = 0; i < fields.length; i += 2)
            b.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        // The file part always comes last and --XyZ-- closes the body; the DataURL test checks
        // that this part reaches the application unchanged.
        return b + "--XyZ\r\nContent-Disposition: form-data; name=\"file_\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile content\r\n--XyZ--\r\n";
    }

    /** sends over TLS to 3496, trusting only the responder's certificate in config/settings/obvitor.p12 */
    static String tls(byte[] request) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // The responder's own PKCS12 store under the install dir named by the system property
        // obvitor.installdir, opened with the password obvitor.
        try (InputStream in = new FileInputStream(System.getProperty("obvitor.installdir") + "/config/settings/obvitor.p12")) {
            p12.load(in, "obvitor".toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty in-memory store, which then holds only the certificate
        // of the first alias of obvitor.p12.
        trust.load(null, null);
        trust.setCertificateEntry("responder", p12.getCertificate(p12.aliases().nextElement()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers, so the client presents no certificate; the server is trusted only if it
        // shows that one certificate.
        ctx.init(null, tmf.getTrustManagers(), null);
        try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", 3496)) {
            // A 30 s read timeout so a responder that never answers fails the test instead of
            // hanging it.
            s.setSoTimeout(30000);
            s.getOutputStream().write(request);
            s.getOutputStream().flush();
            return new String(TestClient.readAll(s.getInputStream()), StandardCharsets.UTF_8);
        }
    }

    static Element xml(String answer) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Cuts off the status line and headers at the first '<'; this assumes no '<' in the
        // headers, and an answer with no '<' at all makes substring(-1) throw.
        String body = answer.substring(answer.indexOf('<'));
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
    }

    /** asserts an ErrorResponse in namespace ns with this code and this text */
    static void assertError(String answer, String ns, String code, String info) throws Exception {
        Element e = xml(answer);
        // The whole answer is the failure message, so a wrong answer shows what came back.
        assertEquals("ErrorResponse", e.getLocalName(), answer);
        assertEquals(ns, e.getNamespaceURI());
        assertEquals(code, e.getElementsByTagNameNS(ns, "ErrorCode").item(0).getTextContent());
        // A null info skips the text check for errors whose text the test does not fix.
        if (info != null)
            assertEquals(info, e.getElementsByTagNameNS(ns, "Info").item(0).getTextContent());
    }

    @Test
    void everyBindingAnswers() throws Exception {
        TestClient.startWebClient();
        // The GET binding takes the request in the query parameter XMLRequest.
        String get = TestClient.exchange(3495, ("GET /http-security-layer-request?XMLRequest=" + enc(GET_STATUS)
                + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        // The responder answers HTTP/1.0 to an HTTP/1.1 request; the header name Content-type is
        // matched case-sensitively as written.
        assertTrue(get.startsWith("HTTP/1.0 200 OK") && get.contains("Content-type: text/xml") && get.contains(READY), get);
        assertTrue(TestClient.postForm(3495, "XMLRequest", GET_STATUS).contains(READY));
        // Port 20000 takes an HTTP multipart POST here and bare XML with no HTTP at all on the
        // next line.
        assertTrue(TestClient.exchange(20000, post("multipart/form-data; boundary=XyZ", multipart("XMLRequest", GET_STATUS))).contains(READY));
        assertTrue(TestClient.exchange(20000, GET_STATUS.getBytes(StandardCharsets.UTF_8)).contains(READY));
        assertTrue(tls(GET_STATUS.getBytes(StandardCharsets.UTF_8)).contains(READY));
        // A form POST over TLS gets a full HTTP answer, while bare XML over TLS gets just the XML.
        String https = tls(post("application/x-www-form-urlencoded", "XMLRequest=" + enc(GET_STATUS)));
        assertTrue(https.startsWith("HTTP/1.0 200 OK") && https.contains(READY), https);
        // a connection dropped at once after an HTTPS answer is no redirected request (no error dialog holds 3496)
        new Socket("127.0.0.1", 3496).close();
        // Run right after the dropped connection, so it fails if that connection kept 3496 busy.
        assertTrue(tls(GET_STATUS.getBytes(StandardCharsets.UTF_8)).contains(READY));
        // an SL 1.0/1.1 NullOperation (it exists only in the 20020225 schema) on the raw TCP binding
        assertTrue(TestClient.sendXml("<sl:NullOperationRequest xmlns:sl=\"" + SL10 + "\"/>").contains("NullOperationResponse"));
    }

    @Test
    void stylesheetRedirectAndDataUrl() throws Exception {
        TestClient.startWebClient();
        List<String> posted = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back for base.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // GET serves the stylesheet, POST records the request and answers HTML, HEAD gets headers
        // only; any other method gets an empty 200.
        web.createContext("/", x -> {
            byte[] out = new byte[0];
            if (x.getRequestMethod().equals("GET")) {
                // XPath matches by namespace URI, so sl bound to SL12 finds the responder's
                // sl12:TokenStatus.
                out = ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:sl='" + SL12 + "'>"
                        + "<xsl:output method='html'/><xsl:template match='/'><html><body>Status: <xsl:value-of select='//sl:TokenStatus'/>"
                        + "</body></html></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().add("Content-Type", "text/xml");
            } else if (x.getRequestMethod().equals("POST")) {
                // Each POST is stored as "<X-Hdr__ header> <Content-Type>\n<body>", with "null"
                // for a missing header; index 0 is the form case, index 1 the multipart case.
                posted.add(x.getRequestHeaders().getFirst("X-Hdr__") + " " + x.getRequestHeaders().getFirst("Content-Type") + "\n"
                        + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                out = "<html>thanks</html>".getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().add("Content-Type", "text/html");
                // X-App lets the test see that the application's answer headers reach the client.
                x.getResponseHeaders().add("X-App", "yes");
            }
            // -1 means no body for HEAD; a length of 0 (the empty answer to other methods) makes
            // com.sun's HttpServer use chunked encoding.
            x.sendResponseHeaders(200, x.getRequestMethod().equals("HEAD") ? -1 : out.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(out);
            }
        });
        web.start();
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        try {
            // With StylesheetURL the responder fetches the sheet by GET and answers the
            // transformed HTML instead of XML.
            String styled = TestClient.postForm(3495, "XMLRequest", GET_STATUS, "StylesheetURL", base + "/t.xsl");
            assertTrue(styled.contains("Content-type: text/html") && styled.contains("<body>Status: ready</body>"), styled);

            // With RedirectURL the answer is a 302 to that URL instead of the XML.
            String redirect = TestClient.postForm(3495, "XMLRequest", GET_STATUS, "RedirectURL", base + "/next");
            assertTrue(redirect.startsWith("HTTP/1.0 302") && redirect.contains("Location: " + base + "/next"), redirect);

            // DataURL makes the responder POST its answer to /app and relay the application's
            // answer; per the checks below, pass_ is forwarded as a form field, X-Hdr__ as a
            // request header with value hv, and form___ not at all.
            String forwarded = TestClient.postForm(3495, "XMLRequest", GET_STATUS, "DataURL", base + "/app",
                    "pass_", "a b", "X-Hdr__", "hv", "form___", "f");
            assertTrue(forwarded.toLowerCase().contains("x-app: yes") && forwarded.endsWith("<html>thanks</html>"), forwarded);
            // Decoded so that "a b" and the XML compare as plain text.
            String form = URLDecoder.decode(posted.get(0), "UTF-8");
            // The forwarded form starts with XMLResponse, ends with ResponseType, and carries
            // pass_ between them.
            assertTrue(form.startsWith("hv application/x-www-form-urlencoded\nXMLResponse=") && form.contains(READY)
                    && form.contains("&pass_=a b&") && form.endsWith("ResponseType=HTTP-Security-Layer-RESPONSE")
                    && !form.contains("form___"), form);

            // The same DataURL request as multipart on 3495: the forwarded request is multipart
            // too and keeps the uploaded file part.
            forwarded = TestClient.exchange(3495, post("multipart/form-data; boundary=XyZ",
                    multipart("XMLRequest", GET_STATUS, "DataURL", base + "/app", "pass_", "a b")));
            assertTrue(forwarded.endsWith("<html>thanks</html>"), forwarded);
            // Not URL-decoded, since multipart fields travel as raw text.
            String parts = posted.get(1);
            assertTrue(parts.contains("name=\"XMLResponse\"\r\n\r\n<?xml") && parts.contains(READY)
                    && parts.contains("name=\"pass_\"\r\n\r\na b\r\n")
                    && parts.contains("name=\"file_\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile content\r\n"), parts);
        } finally {
            // Stops at once without waiting, also when an assertion failed.
            web.stop(0);
        }
    }

    @Test
    void errorsAreWellFormedErrorResponses() throws Exception {
        TestClient.startWebClient();
        // a root element the schema knows but no handler takes
        assertError(TestClient.sendXml("<sl:NullOperationResponse xmlns:sl=\"" + SL12 + "\"/>"), SL12, "4011",
                "Diese Anfrage wird nicht unterst\u00fctzt. Die Verarbeitung kann nicht fortgesetzt werden.");
        // A child element GetStatusRequest does not allow gives 3000.
        assertError(TestClient.postForm(3495, "XMLRequest", "<sl:GetStatusRequest xmlns:sl=\"" + SL12 + "\"><sl:Bogus/></sl:GetStatusRequest>"),
                SL12, "3000", "Die Anfrage enth\u00e4lt Daten, die nicht unterst\u00fctzt werden. Die Verarbeitung wurde abgebrochen.");
        // An empty XMLRequest gives 2004; its text is not checked.
        assertError(TestClient.postForm(3495, "XMLRequest", ""), SL12, "2004", null);
        // an error that the SL 1.1 handler raises (MaxDelay beyond int) comes in the SL 1.0 ErrorResponse, on TCP as on HTTP
        String gsr = "<sl:GetStatusRequest xmlns:sl=\"" + SL10 + "\"><sl:TokenStatus>ready</sl:TokenStatus>"
                + "<sl:MaxDelay>99999999999</sl:MaxDelay></sl:GetStatusRequest>";
        // 99999999999 exceeds Integer.MAX_VALUE (2147483647); both bindings must give 2995 in the
        // SL10 namespace of the request.
        assertError(TestClient.sendXml(gsr), SL10, "2995", null);
        assertError(TestClient.postForm(3495, "XMLRequest", gsr), SL10, "2995", null);
    }
}
