/*
 * Runs CreateXMLSignatureRequest end to end against the responder that TestClient starts. Each
 * test sends a request on a background thread through send. On the test thread it then waits for
 * the viewer, reads its panes with shown, presses a button with click and answers the PIN dialog
 * with pin, and only then takes the answer from the future. verify re-parses the answer, moves the
 * signature into a document of its own and validates it with the card's certificate; values reads
 * algorithms, references and ETSI properties from that document for the assertions. The system
 * property obvitor.card selects the card, and tests that switch to the RSA card set it back to EC
 * in a finally block.
 */
package at.obviTor.secsign.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;
import at.obviTor.secsign.viewer.Viewer;

import com.sun.net.httpserver.HttpServer;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * CreateXMLSignatureRequest in its three forms through the running responder: the secure viewer and the PIN
 * dialog are answered as a user would, the signature in the answer is checked with the JDK's XML signature API.
 */
class CreateXMLSignatureTest {

    static final String SL12 = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
    static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    static final String ETSI = "http://uri.etsi.org/01903/v1.3.2#";
    /**
     * Path of the EC card's directory, read once when the class loads, so obvitor.card must
     * already be set then; new File(EC) on the next line cannot take a null path.
     */
    static final String EC = System.getProperty("obvitor.card");
    /**
     * The RSA card is expected in a directory named "rsa" beside the EC card's directory.
     */
    static final String RSA = new File(EC).getParent() + "/rsa";

    static String sl12(String body) {
        // Wraps the given DataObjectInfo and SignatureInfo markup in a 1.2 request for the
        // SecureSignatureKeypair, declaring the sl and dsig prefixes that info and transform use.
        return "<sl:CreateXMLSignatureRequest xmlns:sl='" + SL12 + "' xmlns:dsig='" + DS + "'>"
                + "<sl:KeyboxIdentifier>SecureSignatureKeypair</sl:KeyboxIdentifier>" + body + "</sl:CreateXMLSignatureRequest>";
    }

    static String info(String structure, String dataObject, String transforms, String mime) {
        // dataObject is spliced in right after "<sl:DataObject", so callers either start it with
        // ">" or put attributes first, as in " Reference='urn:x:doc'>". An empty transforms string
        // leaves out dsig:Transforms entirely instead of writing an empty element.
        return "<sl:DataObjectInfo Structure='" + structure + "'><sl:DataObject" + dataObject + "</sl:DataObject><sl:TransformsInfo>"
                + (transforms.isEmpty() ? "" : "<dsig:Transforms>" + transforms + "</dsig:Transforms>")
                + "<sl:FinalDataMetaInfo><sl:MimeType>" + mime + "</sl:MimeType></sl:FinalDataMetaInfo></sl:TransformsInfo></sl:DataObjectInfo>";
    }

    static String transform(String algorithm, String content) {
        return "<dsig:Transform Algorithm='" + algorithm + "'>" + content + "</dsig:Transform>";
    }

    static HttpServer serve(Map<String, String> files) throws Exception {
        // Port 0 lets the OS pick a free port, and the tests read it back from getAddress to build
        // their URLs.
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        h.createContext("/", x -> {
            String c = files.get(x.getRequestURI().getPath());
            // Unknown paths get a 404 with length -1, which means no body; writing the empty array
            // afterwards adds nothing. Known paths are sent as UTF-8 with their exact length.
            byte[] b = c == null ? new byte[0] : c.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(c == null ? 404 : 200, c == null ? -1 : b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        h.start();
        return h;
    }

    static Future<String> send(String xml) {
        // sendXml blocks until the user has acted in the viewer and PIN dialog, so it runs on its
        // own thread while the test thread drives those windows.
        FutureTask<String> f = new FutureTask<>(() -> TestClient.sendXml(xml));
        new Thread(f).start();
        return f;
    }

    static Window viewer() throws Exception {
        return TestClient.awaitWindow(w -> w instanceof Viewer, 30000);
    }

    /** the viewer's buttons carry only icons: pressed by their accessible name */
    static void click(Window v, String name) {
        // Takes only a button that is showing, so a button with the same name in a hidden card of
        // the viewer is not matched.
        AbstractButton b = TestClient.find(v, AbstractButton.class, x -> x.isShowing() && name.equals(x.getAccessibleContext().getAccessibleName()));
        // Queued on the event dispatch thread, so the test thread returns at once and does not
        // wait for whatever the click opens, such as the PIN dialog.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** the text of the documents the viewer shows */
    static String shown(Window v) throws Exception {
        StringBuilder sb = new StringBuilder();
        TestClient.find(v, JTextPane.class, p -> {
            try {
                // Each pane's full text is followed by '|', so an assertion such as
                // contains("Grüße|") checks that a pane ends with that text.
                sb.append(p.getDocument().getText(0, p.getDocument().getLength())).append('|');
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The predicate matches no pane; it is used only to visit the panes and collect their
            // text.
            return false;
        });
        return sb.toString();
    }

    /** answers the PIN dialog (null cancels) and waits until it is gone; on a busy machine a press can get lost */
    static void pin(String pin) throws Exception {
        // The dialog may only appear after the card is accessed, hence the longer 60 second wait
        // than for the viewer.
        Window w = TestClient.awaitWindow(x -> x instanceof Dialog && "PIN Eingabe".equals(((Dialog) x).getTitle()), 60000);
        if (pin != null)
            TestClient.type(w, 0, pin);
        // Up to three presses, each followed by up to 100 polls of 50 ms, about 5 seconds, to see
        // whether the dialog has closed; a second press happens only if the first left the dialog
        // showing.
        for (int i = 0; i < 3 && w.isShowing(); i++) {
            TestClient.press(w, pin == null ? "Abbrechen" : "OK");
            for (int j = 0; j < 100 && w.isShowing(); j++)
                Thread.sleep(50);
        }
    }

    static String code(String response) {
        // Takes the digits of the first Code or ErrorCode element with any prefix, e.g.
        // "<sl:ErrorCode>6001<" gives "6001". Without a match it returns the whole answer, so a
        // failing assertEquals shows what came back.
        Matcher m = Pattern.compile("<(?:\\w+:)?(?:Error)?Code>(\\d+)<").matcher(response);
        return m.find() ? m.group(1) : response;
    }

    static X509Certificate cert(String card) throws Exception {
        // Reads the certificate from a fixed file inside the card's directory; the same
        // certificate supplies the key for verify and the digest expected in CertDigest.
        try (FileInputStream in = new FileInputStream(new File(card, "D040000017001201/C000"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Checks the signature the answer carries as a document of its own with the card's certificate; URIs in
     * "supplied" are read from there (the request's supplements), all others as the JDK does.
     */
    static Document verify(String response, String card, Map<String, byte[]> supplied) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document r = f.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
        Document d = f.newDocumentBuilder().newDocument();
        // The answer's root element is only a wrapper: its first child, the signature or the
        // signature environment holding it, becomes the root of a new document, so same-document
        // references are resolved within that part alone.
        d.appendChild(d.importNode(r.getDocumentElement().getFirstChild(), true));
        NodeList all = d.getElementsByTagName("*");
        // DOM does not know which attributes are IDs, so each Id attribute is declared one;
        // without this, references such as "#reference-data-0" could not be dereferenced.
        for (int i = 0; i < all.getLength(); i++)
            if (((Element) all.item(i)).hasAttribute("Id"))
                ((Element) all.item(i)).setIdAttribute("Id", true);
        DOMValidateContext ctx = new DOMValidateContext(cert(card).getPublicKey(), d.getElementsByTagNameNS(DS, "Signature").item(0));
        // Secure validation is switched off, since it rejects transforms the responder uses, such
        // as XSLT.
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // URIs the request supplied (supplements, or data under a reference name that cannot be
        // fetched) get the given bytes; all other URIs go to the JDK's default dereferencer.
        ctx.setURIDereferencer((ref, c) -> supplied.containsKey(ref.getURI()) ? new OctetStreamData(new ByteArrayInputStream(supplied.get(ref.getURI())))
                : XMLSignatureFactory.getInstance("DOM").getURIDereferencer().dereference(ref, c));
        // the JDK's own XSLT (xalan 2.3.1 is the class path's JAXP factory), allowed to read the includes
        String[] keys = {"javax.xml.transform.TransformerFactory", "javax.xml.accessExternalStylesheet"}, old = new String[2];
        String[] values = {"com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", "all"};
        for (int i = 0; i < 2; i++)
            old[i] = System.setProperty(keys[i], values[i]);
        try {
            assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx), response);
        } finally {
            for (int i = 0; i < 2; i++)
                if (old[i] == null)
                    System.clearProperty(keys[i]);
                else
                    System.setProperty(keys[i], old[i]);
        }
        return d;
    }

    /** attribute values (or texts when attr is null) of all such elements */
    static List<String> values(Document d, String ns, String name, String attr) {
        List<String> l = new ArrayList<>();
        NodeList n = d.getElementsByTagNameNS(ns, name);
        for (int i = 0; i < n.getLength(); i++)
            l.add(attr == null ? n.item(i).getTextContent() : ((Element) n.item(i)).getAttribute(attr));
        return l;
    }

    static String gif() throws Exception {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // A 4×4 black GIF encoded at run time serves as the image supplement, so the test needs no
        // image file.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "gif", gif);
        return Base64.getEncoder().encodeToString(gif.toByteArray());
    }

    static final String DOC = "<t:doc xmlns:t='urn:t'>Daten vom Server</t:doc>";

    @Test
    void sl12OnTheEcCardAfterTheViewer() throws Exception {
        TestClient.startWebClient();
        String gif = gif();
        // logo.gif is not served, so the responder can get the image only from the supplement;
        // inc.xsl is served, so the include must be fetched over HTTP.
        HttpServer h = serve(Map.of("/doc.xml", DOC,
                "/inc.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:t='urn:t'>"
                        + "<xsl:template name='name'>Name: <xsl:value-of select='//t:name'/></xsl:template></xsl:stylesheet>"));
        try {
            String base = "http://127.0.0.1:" + h.getAddress().getPort();
            String xslt = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns='http://www.w3.org/1999/xhtml'>"
                    + "<xsl:include href='" + base + "/inc.xsl'/><xsl:template match='/'><html><head><title>Antrag</title>"
                    + "<style type='text/css'>p { color: #000080 }</style></head><body><p><xsl:call-template name='name'/></p>"
                    + "<p><img src='" + base + "/logo.gif' alt='Logo'/></p></body></html></xsl:template></xsl:stylesheet>";
            // Three data objects: Base64 text as text/plain; a detached document fetched through
            // LocRefContent but named urn:x:doc in the reference; and XML turned into XHTML by the
            // XSLT followed by c14n. replace adds the logo supplement inside the last
            // DataObjectInfo only, since the first two are already closed when it runs.
            Future<String> r = send(sl12(info("enveloping", "><sl:Base64Content>R3L832U=</sl:Base64Content>", "", "text/plain")
                    + info("detached", " Reference='urn:x:doc'><sl:LocRefContent>" + base + "/doc.xml</sl:LocRefContent>", "", "text/xml")
                    + info("enveloping", "><sl:XMLContent><t:antrag xmlns:t='urn:t'><t:name>Max</t:name></t:antrag></sl:XMLContent>",
                            transform("http://www.w3.org/TR/1999/REC-xslt-19991116", xslt) + transform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", ""),
                            "application/xhtml+xml").replace("</sl:DataObjectInfo>", "<sl:Supplement><sl:Content Reference='" + base
                                    + "/logo.gif'><sl:Base64Content>" + gif + "</sl:Base64Content></sl:Content></sl:Supplement></sl:DataObjectInfo>")));
            Window v = viewer();
            String shown = shown(v);
            // One pane per data object: the decoded text, the fetched document and the XSLT output
            // that uses the included template.
            assertTrue(shown.contains("Grüße|") && shown.contains("Daten vom Server") && shown.contains("Name: Max"), shown);
            click(v, "Signieren");
            pin("123456");
            // Neither supplied URI can be fetched by the JDK: urn:x:doc is only a name, and
            // logo.gif gives 404, so both get their bytes here.
            Document d = verify(r.get(60, TimeUnit.SECONDS), EC, Map.of(base + "/logo.gif", Base64.getDecoder().decode(gif),
                    "urn:x:doc", DOC.getBytes(StandardCharsets.UTF_8)));
            // The EC card yields an ECDSA signature over SHA-256.
            assertEquals(List.of("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256"), values(d, DS, "SignatureMethod", "Algorithm"));
            // the include in a manifest, the image the XHTML shows (from the supplement) in SignedInfo
            List<String> types = values(d, DS, "Reference", "Type"), uris = values(d, DS, "Reference", "URI");
            assertTrue(types.contains("http://www.buergerkarte.at/specifications/Security-Layer/20020225#SignatureManifest")
                    && types.contains("http://www.buergerkarte.at/specifications/Security-Layer/20031031?Name=SignedImage&InstanceDocRef=2")
                    && uris.contains(base + "/inc.xsl") && uris.contains(base + "/logo.gif"), uris + " " + types);
            // ETSI signed properties: signer certificate digest, one format per data object
            assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(cert(EC).getEncoded())),
                    d.getElementsByTagNameNS(ETSI, "CertDigest").item(0).getLastChild().getTextContent());
            // The plain text data object gains a charset in its ETSI MimeType, while the request
            // named only text/plain.
            assertEquals(List.of("text/plain;charset=iso-8859-1", "text/xml", "application/xhtml+xml"), values(d, ETSI, "MimeType", null));
            // One DataObjectFormat per data object, pointing at reference ids numbered from 0 in
            // request order.
            assertEquals(List.of("#reference-data-0", "#reference-data-1", "#reference-data-2"), values(d, ETSI, "DataObjectFormat", "ObjectReference"));
        } finally {
            h.stop(0);
        }
    }

    @Test
    void sl12EnvelopedIntoTheSignatureEnvironment() throws Exception {
        TestClient.startWebClient();
        String t = " xmlns:t='urn:t'";
        // All three references have the empty URI, the whole environment document. The first
        // removes the signature, t:secret and t:att and canonicalizes what is left. The second
        // selects the text of t:att and Base64-decodes it to plain text. The third keeps only t:a
        // and its content.
        Future<String> r = send(sl12(info("detached", " Reference=''>", transform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", "")
                + transform("http://www.w3.org/2002/06/xmldsig-filter2", "<xf2:XPath xmlns:xf2='http://www.w3.org/2002/06/xmldsig-filter2'" + t
                        + " Filter='subtract'>//t:secret | //t:att</xf2:XPath>")
                + transform("http://www.w3.org/2001/10/xml-exc-c14n#", ""), "text/xml")
                + info("detached", " Reference=''>", transform("http://www.w3.org/TR/1999/REC-xpath-19991116", "<dsig:XPath" + t + ">self::text()[parent::t:att]</dsig:XPath>")
                        + transform("http://www.w3.org/2000/09/xmldsig#base64", ""), "text/plain")
                + info("detached", " Reference=''>", transform("http://www.w3.org/TR/1999/REC-xpath-19991116", "<dsig:XPath" + t + ">ancestor-or-self::t:a</dsig:XPath>")
                        + transform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", ""), "text/xml")
                + "<sl:SignatureInfo><sl:SignatureEnvironment><sl:XMLContent><t:doc" + t + "><t:a>Antrag</t:a><t:secret>x</t:secret><t:att>QW5oYW5n</t:att></t:doc>"
                + "</sl:XMLContent></sl:SignatureEnvironment><sl:SignatureLocation" + t + " Index='2'>/t:doc</sl:SignatureLocation></sl:SignatureInfo>"));
        Window v = viewer();
        String shown = shown(v);
        // The removed t:secret must not appear, and the decoded t:att must fill a pane of its own,
        // hence the '|' on both sides.
        assertTrue(shown.contains("Antrag") && !shown.contains("secret") && shown.contains("|Anhang|"), shown);
        click(v, "Signieren");
        pin("123456");
        // The signature's references point into its own environment, so no supplied bytes are
        // needed.
        Document d = verify(r.get(60, TimeUnit.SECONDS), EC, Map.of());
        // the signature sits in the environment document at the given index
        assertEquals("Signature", d.getDocumentElement().getChildNodes().item(2).getLocalName());
    }

    @Test
    void sl11OnTheRsaCardWithoutViewer() throws Exception {
        TestClient.startWebClient();
        HttpServer h = serve(Map.of("/doc.txt", "Grüße aus dem Netz"));
        // Switches the responder to the RSA card for this request; the finally block sets EC again
        // even when an assertion fails.
        System.setProperty("obvitor.card", RSA);
        try {
            String base = "http://127.0.0.1:" + h.getAddress().getPort();
            // Ends each DataObjectInfo after its TransformsInfo; %s takes the final MIME type.
            String meta = "<sl10:TransformsInfo><sl10:FinalDataMetaInfo><sl10:MimeType>%s</sl10:MimeType></sl10:FinalDataMetaInfo></sl10:TransformsInfo></sl11:DataObjectInfo>";
            // A 1.1 request mixing the 1.1 and 1.0 namespaces, with one enveloping XML object and
            // one detached reference to the local server.
            Future<String> r = send("<sl11:CreateXMLSignatureRequest xmlns:sl11='http://www.buergerkarte.at/namespaces/securitylayer/20020831#'"
                    + " xmlns:sl10='http://www.buergerkarte.at/namespaces/securitylayer/20020225#'><sl11:KeyboxIdentifier>SecureSignatureKeypair</sl11:KeyboxIdentifier>"
                    + "<sl11:DataObjectInfo Structure='enveloping'><sl10:DataObject><sl10:XMLContent><doc xmlns='urn:t'>Hallo</doc></sl10:XMLContent></sl10:DataObject>"
                    + String.format(meta, "text/xml") + "<sl11:DataObjectInfo Structure='detached'><sl10:DataObject Reference='" + base + "/doc.txt'/>"
                    + String.format(meta, "text/plain;charset=UTF-8") + "</sl11:CreateXMLSignatureRequest>");
            // No viewer appears here, so the test goes straight to the PIN dialog.
            pin("123456");
            String response = r.get(60, TimeUnit.SECONDS);
            // The answer uses the 1.1 namespace of the request.
            assertTrue(response.contains("<sl11:CreateXMLSignatureResponse"), response);
            Document d = verify(response, RSA, Map.of());
            assertEquals(List.of("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"), values(d, DS, "SignatureMethod", "Algorithm"));
            // The charset given in the request is kept in the ETSI MimeType as it stands.
            assertEquals(List.of("text/xml", "text/plain;charset=UTF-8"), values(d, ETSI, "MimeType", null));
        } finally {
            System.setProperty("obvitor.card", EC);
            h.stop(0);
        }
    }

    @Test
    void hs10OnTheRsaCardAfterTheViewer() throws Exception {
        TestClient.startWebClient();
        System.setProperty("obvitor.card", RSA);
        try {
            // An HS_1.0 request without namespaces, using keybox "safe" and Base64 data as
            // text/plain.
            Future<String> r = send("<CreateXMLSignatureRequest Version='HS_1.0'><KeyboxIdentifier>safe</KeyboxIdentifier>"
                    + "<DataObjectInfos Structure='enveloping'><DataObjectInfo><DataObject>SGFsbG8gV2VsdA==</DataObject>"
                    + "<InputDataMetaInfo><MimeType>text/plain</MimeType></InputDataMetaInfo></DataObjectInfo></DataObjectInfos></CreateXMLSignatureRequest>");
            Window v = viewer();
            assertTrue(shown(v).contains("Hallo Welt"));
            click(v, "Signieren");
            pin("123456");
            Document d = verify(r.get(60, TimeUnit.SECONDS), RSA, Map.of());
            // the card's hash algorithm (SHA-256) for the signature and the references
            assertEquals(List.of("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"), values(d, DS, "SignatureMethod", "Algorithm"));
            // distinct collapses the digest method of every reference into one entry, so this
            // checks that all of them use SHA-256.
            assertEquals(List.of("http://www.w3.org/2001/04/xmlenc#sha256"), values(d, DS, "DigestMethod", "Algorithm").stream().distinct().toList());
            // The enveloped data appears decoded as the first Object's text.
            assertEquals("Hallo Welt", values(d, DS, "Object", null).get(0));
        } finally {
            System.setProperty("obvitor.card", EC);
        }
    }

    @Test
    void errorBranches() throws Exception {
        TestClient.startWebClient();
        String text = sl12(info("enveloping", "><sl:Base64Content>SGFsbG8=</sl:Base64Content>", "", "text/plain"));
        // the viewer cancelled
        Future<String> r = send(text);
        // Closing the viewer without signing gives code 6001.
        click(viewer(), "Schliessen");
        assertEquals("6001", code(r.get(60, TimeUnit.SECONDS)));
        // the PIN entry cancelled
        r = send(text);
        click(viewer(), "Signieren");
        // null presses Abbrechen in the PIN dialog, which also gives 6001.
        pin(null);
        assertEquals("6001", code(r.get(60, TimeUnit.SECONDS)));
        // a wrong PIN: the card counts it, the answer tells the tries left; the right PIN then signs
        r = send(text);
        click(viewer(), "Signieren");
        pin("654321");
        String response = r.get(60, TimeUnit.SECONDS);
        // A wrong PIN gives 6901, and the message names the tries left.
        assertTrue(code(response).equals("6901") && response.contains("noch 2 Versuche"), response);
        r = send(text);
        click(viewer(), "Signieren");
        pin("123456");
        // The right PIN after a wrong one still signs, and the signature validates.
        verify(r.get(60, TimeUnit.SECONDS), EC, Map.of());
        // references that cannot be resolved: the data, a stylesheet include
        assertEquals("4003", code(TestClient.sendXml(sl12(info("detached", " Reference='http://127.0.0.1:1/none'>", "", "text/xml")))));
        // The XSLT transform's include cannot be fetched, which is reported as 4905.
        assertEquals("4905", code(TestClient.sendXml(sl12(info("enveloping", "><sl:XMLContent><a/></sl:XMLContent>",
                transform("http://www.w3.org/TR/1999/REC-xslt-19991116", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                        + "<xsl:include href='http://127.0.0.1:1/none.xsl'/></xsl:stylesheet>"), "text/html")))));
        // a transform HS_1.0 does not offer
        assertEquals("2201", code(TestClient.sendXml("<CreateXMLSignatureRequest Version='HS_1.0' xmlns:dsig='" + DS + "'><KeyboxIdentifier>safe</KeyboxIdentifier>"
                + "<DataObjectInfos Structure='enveloping'><DataObjectInfo><DataObject>PGEvPg==</DataObject><InputDataMetaInfo><MimeType>text/xml</MimeType></InputDataMetaInfo>"
                + "<TransformsInfo><dsig:Transforms><dsig:Transform Algorithm='http://www.w3.org/2000/09/xmldsig#base64'/></dsig:Transforms>"
                + "<FinalDataMetaInfo><MimeType>text/plain</MimeType></FinalDataMetaInfo></TransformsInfo></DataObjectInfo></DataObjectInfos></CreateXMLSignatureRequest>")));
    }
}
