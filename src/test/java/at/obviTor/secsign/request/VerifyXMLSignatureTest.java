/*
 * Exercises the responder's VerifyXMLSignatureRequest handling end to end. Each test builds an
 * enveloping XML signature with the JDK's XML signature API, using the simulated cards' keys or
 * certificates made on the spot. It wraps the signature in an HS_1.0, SL 1.1 or SL 1.2 request,
 * sends it through TestClient, and checks the texts or result codes in the answer. Certificate
 * status comes from local servers that the tests start before sending and stop in finally, so the
 * next test can bind the same port again: the stub OCSP responder, a plain HTTP server for CRL and
 * caIssuers files, and a small LDAP listener. One test rewrites the installed ca.xml and writes
 * its old bytes back afterwards.
 */
package at.obviTor.secsign.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.obviTor.TestClient;
import at.obviTor.locale.LangRes;
import at.obviTor.secsign.viewer.Viewer;

import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VerifyXMLSignatureRequest (HS_1.0, SL 1.1, SL 1.2) through the running responder. The signatures are built
 * as CreateXMLSignature builds them (enveloping, base64 data object, ETSI signed properties, certificates in
 * KeyInfo), with the JDK's XML signature API and the simulated cards' keys.
 */
class VerifyXMLSignatureTest {

    /**
     * Relative path, so the tests must run with the project root as the working directory.
     */
    static final Path CARDS = Path.of("stubs/card");
    /**
     * DSIG doubles as the namespace of the dsig-prefixed elements inside the ETSI properties and
     * of the SignatureLocation XPath prefix.
     */
    static final String DSIG = XMLSignature.XMLNS, ETSI = "http://uri.etsi.org/01903/v1.3.2#";

    /** a signer: key and certificates (signer first) */
    record Signer(PrivateKey key, List<X509Certificate> certs) {
    }

    /**
     * The input stream is handed straight to the factory, which reads one DER or PEM certificate
     * from it.
     */
    static X509Certificate cert(Path file) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(file));
    }

    /**
     * The key file must hold a raw PKCS#8 encoding; the algorithm name picks the KeyFactory, so an
     * EC key needs "EC" and an RSA key needs "RSA".
     */
    static PrivateKey key(Path file, String algorithm) throws Exception {
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(file)));
    }

    /**
     * Each card keeps its files under the same application directory; the signer certificate is
     * listed first and the second certificate after it, which is the order sign puts into KeyInfo.
     */
    static Signer card(String name) throws Exception {
        Path dir = CARDS.resolve(name).resolve("D040000017001201");
        X509Certificate c = cert(dir.resolve("C000"));
        // The key algorithm comes from the signer certificate, so the same code loads both the EC
        // and the RSA card.
        return new Signer(key(dir.resolve("key82"), c.getPublicKey().getAlgorithm()), List.of(c, cert(dir.resolve("C608"))));
    }

    /**
     * The test CA's key and certificate sign the intermediate CAs issued in the chain test and the
     * CRL served in the CRL test.
     */
    static PrivateKey caKey() throws Exception {
        return key(CARDS.resolve("ca/ca.key"), "RSA");
    }

    static X509Certificate caCert() throws Exception {
        return cert(CARDS.resolve("ca/ca.der"));
    }

    /** a certificate made with BouncyCastle; issuer null: self-signed; aia/crl: caIssuers and CRL addresses */
    static X509Certificate issue(String subject, KeyPair keys, X509Certificate issuer, PrivateKey issuerKey, long serial,
            boolean ca, String aia, String crl) throws Exception {
        // The extension utils compute the subject and authority key identifiers from the public
        // keys.
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        X500Name name = new X500Name(subject);
        // Without an issuer, the issuer name equals the subject and the certificate is
        // self-signed; otherwise the issuer name is copied from the issuer's encoded subject so
        // both match byte for byte.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer == null ? name : X500Name.getInstance(
                issuer.getSubjectX500Principal().getEncoded()), BigInteger.valueOf(serial), Date.from(Instant.parse(
                "2025-01-01T00:00:00Z")), Date.from(Instant.parse("2045-01-01T00:00:00Z")), name, keys.getPublic());
        // BasicConstraints is marked critical, and its ca flag decides whether the certificate may
        // sign others.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(keys.getPublic()));
        // For a self-signed certificate the authority key identifier is taken from the
        // certificate's own key, so it equals its subject key identifier.
        b.addExtension(Extension.authorityKeyIdentifier, false, u.createAuthorityKeyIdentifier(
                issuer == null ? keys.getPublic() : issuer.getPublicKey()));
        // Only the caIssuers access method is written, which lets a verifier download the issuer
        // certificate from that URI.
        if (aia != null)
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(
                    AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, aia))));
        // A single distribution point holding only a full-name URI, with no reasons and no CRL
        // issuer.
        if (crl != null)
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
                new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(
                        GeneralName.uniformResourceIdentifier, crl))), null, null)}));
        // A null issuerKey makes the certificate sign itself with its own private key; any other
        // key must be RSA, since the signer is fixed to SHA256withRSA.
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA")
                .build(issuerKey == null ? keys.getPrivate() : issuerKey)));
    }

    static KeyPair rsa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A fresh 2048-bit pair is made on each call, so every certificate from issue carries a
        // new key.
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** a CRL of the issuer listing the serial numbers as revoked since yesterday */
    static byte[] crl(X509Certificate issuer, PrivateKey key, long... revoked) throws Exception {
        // thisUpdate is now and nextUpdate is one day later (86400000 ms), so the CRL is current
        // while a test runs.
        Date now = new Date();
        X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), now);
        b.setNextUpdate(new Date(now.getTime() + 86400000L));
        // With no serials given, the CRL lists nothing and still serves as a valid empty list for
        // its issuer.
        for (long serial : revoked)
            b.addCRLEntry(BigInteger.valueOf(serial), new Date(now.getTime() - 86400000L), 1);
        return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded();
    }

    /** serves the given paths over HTTP on 127.0.0.1 (others: 404) */
    static HttpServer serve(int port, Map<String, byte[]> files) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back from getAddress; the
        // backlog of 0 uses the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", x -> {
            // Only the path is looked up, so a query string does not change which file is served.
            byte[] body = files.get(x.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body; a 200 carries the exact byte count.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                x.getResponseBody().write(body);
            // Closing the exchange ends each reply, so clients never wait for more data.
            x.close();
        });
        s.start();
        return s;
    }

    /** a minimal LDAP directory on 127.0.0.1: answers binds, and every search with one entry holding the CA certificate */
    static java.net.ServerSocket ldap(X509Certificate ca) throws Exception {
        // Port 0 picks a free port, which the chain test writes into ca.xml through getLocalPort.
        java.net.ServerSocket server = new java.net.ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Closing the returned socket makes accept throw; the catch swallows it, and this
            // check then ends the thread.
            while (!server.isClosed()) {
                try (java.net.Socket s = server.accept()) {
                    ASN1InputStream in = new ASN1InputStream(s.getInputStream());
                    // LDAP messages are BER sequences of message ID and protocol op; readObject
                    // returns null at end of stream, ending this connection.
                    for (ASN1Sequence m; (m = (ASN1Sequence) in.readObject()) != null; ) {
                        // The op's application tag tells the request kind: 0 is a bind request and
                        // 3 a search request; other requests get no answer.
                        int op = ((ASN1TaggedObject) m.getObjectAt(1)).getTagNo();
                        DEROctetString none = new DEROctetString(new byte[0]);
                        // An LDAPResult with result code 0 and an empty matched DN and message,
                        // reused for the bind response and for search done.
                        ASN1Encodable done = new DERSequence(new ASN1Encodable[] {new ASN1Enumerated(0), none, none});
                        // A search first gets one entry (application tag 4) named cn=ca, whose
                        // cACertificate;binary attribute holds the DER certificate, whatever the
                        // search asked for.
                        if (op == 3)
                            s.getOutputStream().write(new DERSequence(new ASN1Encodable[] {m.getObjectAt(0), new DERTaggedObject(false,
                                BERTags.APPLICATION, 4, new DERSequence(new ASN1Encodable[] {new DEROctetString("cn=ca".getBytes()),
                                new DERSequence(new DERSequence(new ASN1Encodable[] {new DEROctetString("cACertificate;binary".getBytes()),
                                new DERSet(new DEROctetString(ca.getEncoded()))}))}))}).getEncoded());
                        // The final reply echoes the message ID: tag 1 answers a bind and tag 5
                        // ends a search.
                        if (op == 0 || op == 3)
                            s.getOutputStream().write(new DERSequence(new ASN1Encodable[] {m.getObjectAt(0),
                                new DERTaggedObject(false, BERTags.APPLICATION, op == 0 ? 1 : 5, done)}).getEncoded());
                    }
                } catch (Exception e) {
                    // connection closed
                }
            }
        });
        // Daemon, so the listener never keeps the test JVM alive.
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** the OCSP responder stand-in on 8091, which the card certificates name, answering from the status lines */
    static HttpServer ocsp(String statusLines) throws Exception {
        // The status lines go to a temp file whose path the stub responder gets.
        Path status = Files.createTempFile("ocsp", ".txt");
        Files.writeString(status, statusLines);
        // Port 8091 is fixed, so only one responder or CRL server can run at a time; callers stop
        // it in finally.
        return stubs.ocsp.OcspResponder.start(8091, CARDS.resolve("ca/ocsp.der"), CARDS.resolve("ca/ocsp.key"), status);
    }

    /**
     * An enveloping signature as CreateXMLSignature makes it: the text base64-encoded in an Object (or, with a
     * URI, a detached reference to it), ETSI signed properties (signing time, signing certificate, MimeType
     * text/plain) and the certificates in KeyInfo; with a manifest type, also a dsig:Manifest over a second Object.
     */
    static String sign(Signer s, String text, String uri, String manifest) throws Exception {
        // Namespace awareness is needed so the ETSI and dsig elements keep their namespaces
        // through signing and serializing.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().newDocument();
        X509Certificate c = s.certs().get(0);
        // The properties tree is built in the same document but not attached; it becomes the
        // content of an Object further down.
        Element qp = doc.createElementNS(ETSI, "etsi:QualifyingProperties");
        qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:etsi", ETSI);
        // The Id lets the second reference point here as #etsi-signedproperties.
        Element sp = add(qp, ETSI, "etsi:SignedProperties", null);
        sp.setAttribute("Id", "etsi-signedproperties");
        Element ssp = add(sp, ETSI, "etsi:SignedSignatureProperties", null);
        add(ssp, ETSI, "etsi:SigningTime", "2026-01-02T10:00:00Z");
        Element cert = add(add(ssp, ETSI, "etsi:SigningCertificate", null), ETSI, "etsi:Cert", null);
        Element digest = add(cert, ETSI, "etsi:CertDigest", null);
        add(digest, DSIG, "dsig:DigestMethod", null).setAttribute("Algorithm", DigestMethod.SHA256);
        // The signing-certificate digest is SHA-256 over the DER encoding of the signer
        // certificate.
        add(digest, DSIG, "dsig:DigestValue", b64(MessageDigest.getInstance("SHA-256").digest(c.getEncoded())));
        Element is = add(cert, ETSI, "etsi:IssuerSerial", null);
        add(is, DSIG, "dsig:X509IssuerName", c.getIssuerX500Principal().getName());
        add(is, DSIG, "dsig:X509SerialNumber", c.getSerialNumber().toString());
        Element format = add(add(sp, ETSI, "etsi:SignedDataObjectProperties", null), ETSI, "etsi:DataObjectFormat", null);
        // Ties the MimeType to the data reference, whose Id is set to reference-data-0 below.
        format.setAttribute("ObjectReference", "#reference-data-0");
        add(format, ETSI, "etsi:MimeType", "text/plain");

        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha = f.newDigestMethod(DigestMethod.SHA256, null);
        List<XMLObject> objects = new ArrayList<>();
        Reference data;
        // Enveloping case: the base64 text sits in Object signed-data-0, and the Base64 transform
        // makes the digest cover the decoded UTF-8 bytes instead of the base64 characters.
        if (uri == null) {
            objects.add(f.newXMLObject(List.of(new DOMStructure(doc.createTextNode(b64(text.getBytes(StandardCharsets.UTF_8))))),
                    "signed-data-0", null, null));
            data = f.newReference("#signed-data-0", sha, List.of(f.newTransform(javax.xml.crypto.dsig.Transform.BASE64,
                    (TransformParameterSpec) null)), null, "reference-data-0");
        } else
            data = f.newReference(uri, sha, null, null, "reference-data-0");
        objects.add(f.newXMLObject(List.of(new DOMStructure(qp)), null, null, null));
        // Two signed references, data then properties; the second carries the ETSI
        // SignedProperties type.
        List<Reference> refs = new ArrayList<>(List.of(data, f.newReference("#etsi-signedproperties", sha, null,
                "http://uri.etsi.org/01903#SignedProperties", null)));
        // The signature covers only the Manifest element, which holds the digest of the annex.
        // Changing the annex text therefore fails only the manifest check, not core validation, as
        // alteredSignaturesAndManifestsFailTheirCheck expects.
        if (manifest != null) {
            objects.add(f.newXMLObject(List.of(new DOMStructure(doc.createTextNode("Anhang"))), "annex", null, null));
            objects.add(f.newXMLObject(List.of(f.newManifest(List.of(f.newReference("#annex", sha)), "manifest")), null, null, null));
            refs.add(f.newReference("#manifest", sha, null, manifest, null));
        }
        KeyInfoFactory kif = f.getKeyInfoFactory();
        // Inclusive canonicalization; ECDSA-SHA256 for an EC key and RSA-SHA256 for any other.
        XMLSignature sig = f.newXMLSignature(f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null), f.newSignatureMethod(c.getPublicKey().getAlgorithm().equals("EC")
                ? SignatureMethod.ECDSA_SHA256 : SignatureMethod.RSA_SHA256, null), refs),
                kif.newKeyInfo(List.of(kif.newX509Data(s.certs()))), objects, "signature", null);
        // With the document as parent, the Signature element becomes the document root, which the
        // SignatureLocation XPath /dsig:Signature in request relies on.
        DOMSignContext ctx = new DOMSignContext(s.key(), doc);
        ctx.setDefaultNamespacePrefix("dsig");
        // Registers Id as an ID attribute; without this step the #etsi-signedproperties reference
        // could not be resolved while signing.
        ctx.setIdAttributeNS(sp, null, "Id");
        javax.xml.crypto.URIDereferencer own = f.getURIDereferencer();
        // Only the detached URI is answered locally, with the UTF-8 text bytes, so signing never
        // fetches it; every other URI goes to the factory's own dereferencer.
        ctx.setURIDereferencer((ref, context) -> ref.getURI().equals(uri)
                ? new OctetStreamData(new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))) : own.dereference(ref, context));
        sig.sign(ctx);
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc.getDocumentElement()), new StreamResult(w));
        String xml = w.toString();
        // Drops everything up to the XML declaration's "?>" so the result can be embedded inside a
        // request, and strips any &#13; character references from the text.
        return xml.substring(xml.indexOf("?>") + 2).replace("&#13;", "");
    }

    static Element add(Element parent, String ns, String name, String text) {
        // The element belongs to the parent's document and is appended last, so call order sets
        // child order.
        Element e = parent.getOwnerDocument().createElementNS(ns, name);
        if (text != null)
            e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** an SL 1.1 (sl11) or 1.2 (sl12) request; extra goes after SignatureInfo (e.g. Supplements) */
    static String request(String sl, String attributes, String dateTime, String signature, String extra) {
        // Any value other than "sl11" selects the SL 1.2 namespace.
        String ns = sl.equals("sl11") ? "http://www.buergerkarte.at/namespaces/securitylayer/20020831#"
                : "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";
        // The attributes string is put into the start tag unchanged, and an empty DateTime is left
        // out entirely when dateTime is null.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><sl:VerifyXMLSignatureRequest xmlns:sl=\"" + ns + "\" " + attributes + ">"
                + (dateTime == null ? "" : "<sl:DateTime>" + dateTime + "</sl:DateTime>")
                + "<sl:SignatureInfo><sl:SignatureEnvironment><sl:XMLContent>" + signature + "</sl:XMLContent></sl:SignatureEnvironment>"
                + "<sl:SignatureLocation xmlns:dsig=\"" + DSIG + "\">/dsig:Signature</sl:SignatureLocation></sl:SignatureInfo>"
                + extra + "</sl:VerifyXMLSignatureRequest>";
    }

    /** SignatureCheck, SignatureManifestCheck and CertificateCheck codes of an SL 1.1/1.2 answer, e.g. "0 0 0" */
    static String codes(String response) {
        StringBuilder b = new StringBuilder();
        for (String check : new String[] {"SignatureCheck", "SignatureManifestCheck", "CertificateCheck"}) {
            // Takes the first single digit in a prefixed Code element directly following the
            // check's start tag; a check missing from the answer yields "-". For example, a failed
            // data digest gives "1 - 0" when no manifest check is reported.
            Matcher m = Pattern.compile(":" + check + "><[^:>]+:Code>(\\d)<").matcher(response);
            // Separators are spaces, with none after the last check, giving strings such as "0 3
            // 0".
            b.append(m.find() ? m.group(1) : "-").append(check.equals("CertificateCheck") ? "" : " ");
        }
        return b.toString();
    }

    static String verify(Signer s, String dateTime) throws Exception {
        // A silent SL 1.2 request over an enveloping signature of fixed text, optionally at a
        // given verification time.
        return TestClient.sendXml(request("sl12", "Silent=\"true\"", dateTime, sign(s, "Hallo Welt", null, null), ""));
    }

    @Test
    void hs10RequestChecksSignatureAndCertificateStatus() throws Exception {
        // The web client must run before TestClient can send requests.
        TestClient.startWebClient();
        Signer ec = card("ec");
        Signer signerOnly = new Signer(ec.key(), ec.certs().subList(0, 1)); // HS_1.0 CreateXMLSignature puts only the signer's certificate
        String sig = sign(signerOnly, "Hallo Welt", null, null);
        // The responder answers good for the status-line key 02.
        HttpServer ocsp = ocsp("02 = good\n");
        try {
            // HS_1.0 takes the bare signature with no SL namespace and answers with Result texts
            // instead of numeric codes.
            String ok = TestClient.sendXml("<VerifyXMLSignatureRequest Version=\"HS_1.0\"><DateTime/>" + sig + "</VerifyXMLSignatureRequest>");
            assertTrue(ok.contains("<SignatureCheck><Result>ok</Result>"), ok);
            assertTrue(ok.contains("<CertificateCheck><Result>ok</Result>"), ok);
            // Swapping the base64 of the text after signing changes the decoded data, so the data
            // reference digest no longer matches.
            String altered = TestClient.sendXml("<VerifyXMLSignatureRequest Version=\"HS_1.0\"><DateTime/>"
                    + sig.replace(b64("Hallo Welt".getBytes(StandardCharsets.UTF_8)), b64("Hallo Welt!".getBytes(StandardCharsets.UTF_8)))
                    + "</VerifyXMLSignatureRequest>");
            assertTrue(altered.contains("<SignatureCheck><Result>failure</Result>"), altered);
            // an SL 1.2 signature: signer and CA certificate in KeyInfo, the signer's is checked
            String withCa = TestClient.sendXml("<VerifyXMLSignatureRequest Version=\"HS_1.0\"><DateTime/>" + sign(ec, "Hallo Welt", null, null) + "</VerifyXMLSignatureRequest>");
            assertTrue(withCa.contains("<CertificateCheck><Result>ok</Result>"), withCa);
        } finally {
            ocsp.stop(0);
        }
    }

    @Test
    void sl11And12RequestsVerifySignaturesOfBothCards() throws Exception {
        TestClient.startWebClient();
        HttpServer ocsp = ocsp("02 = good\n03 = good\n");
        try {
            // The EC card's answer is also expected to repeat the signer's subject name in dsig
            // form.
            String ec = verify(card("ec"), null);
            assertEquals("0 0 0", codes(ec), ec);
            assertTrue(ec.contains("<dsig:X509SubjectName>C=AT,SURNAME=Mustermann,GIVENNAME=Max,CN=Max Mustermann<"), ec);
            // The SL 1.1 request gets an answer in the sl11 prefix, checked with the same codes
            // helper.
            String rsa = TestClient.sendXml(request("sl11", "Silent=\"true\"", null, sign(card("rsa"), "Hallo Welt", null, null), ""));
            assertTrue(rsa.contains("<sl11:VerifyXMLSignatureResponse"), rsa);
            assertEquals("0 0 0", codes(rsa), rsa);
            assertTrue(rsa.contains("CN=Erika Musterfrau<"), rsa);
        } finally {
            ocsp.stop(0);
        }
    }

    @Test
    void alteredSignaturesAndManifestsFailTheirCheck() throws Exception {
        TestClient.startWebClient();
        HttpServer ocsp = ocsp("02 = good\n");
        try {
            // The manifest type here is the XML signature Manifest type, which is checked
            // separately as XMLDSIGManifestCheck.
            String sig = sign(card("ec"), "Hallo Welt", null, "http://www.w3.org/2000/09/xmldsig#Manifest");
            String ok = TestClient.sendXml(request("sl12", "Silent=\"true\"", null, sig, ""));
            assertEquals("0 0 0", codes(ok), ok);
            assertTrue(ok.contains("<sl12:XMLDSIGManifestCheck><sl12:Code>0<"), ok);
            String data = TestClient.sendXml(request("sl12", "Silent=\"true\"", null,
                    sig.replace(b64("Hallo Welt".getBytes(StandardCharsets.UTF_8)), b64("Hallo Welt!".getBytes(StandardCharsets.UTF_8))), ""));
            assertEquals("1", codes(data).substring(0, 1), data);
            // Replaces the first character of the signature value with A, or with B when it is
            // already A, so the value always changes while the data digests stay right; the
            // expected code moves from 1 to 2.
            String value = sig.replaceFirst("(<dsig:SignatureValue>)(.)", "$1" + (sig.contains("<dsig:SignatureValue>A") ? "B" : "A"));
            String badValue = TestClient.sendXml(request("sl12", "Silent=\"true\"", null, value, ""));
            assertEquals("2", codes(badValue).substring(0, 1), badValue);
            String annex = TestClient.sendXml(request("sl12", "Silent=\"true\"", null, sig.replace(">Anhang<", ">Anhang!<"), ""));
            // The altered annex leaves the signature check at 0, as the note above the manifest
            // reference explains.
            assertEquals("0", codes(annex).substring(0, 1), annex);
            assertTrue(annex.contains("<sl12:XMLDSIGManifestCheck><sl12:Code>1<"), annex);
            // The same signature shape, but with the SL SignatureManifest type, is expected to
            // report the altered annex in SignatureManifestCheck as code 3.
            String slManifest = sign(card("ec"), "Hallo Welt", null,
                    "http://www.buergerkarte.at/specifications/Security-Layer/20020225#SignatureManifest");
            assertEquals("0 0 0", codes(TestClient.sendXml(request("sl12", "Silent=\"true\"", null, slManifest, ""))));
            String slAnnex = TestClient.sendXml(request("sl12", "Silent=\"true\"", null, slManifest.replace(">Anhang<", ">Anhang!<"), ""));
            assertEquals("0 3 0", codes(slAnnex), slAnnex);
        } finally {
            ocsp.stop(0);
        }
    }

    @Test
    void certificateStatusByOcspAtTheGivenTime() throws Exception {
        TestClient.startWebClient();
        // The revocation time is one day ago.
        Instant revoked = Instant.now().minusSeconds(86400);
        // The regex strips the fractional seconds, so 10:00:00.123456Z becomes 10:00:00Z, the form
        // the status file takes; key 03 gets an extra 6 after its time.
        HttpServer ocsp = ocsp("02 = revoked " + revoked.toString().replaceAll("\\.\\d+", "") + "\n03 = revoked "
                + revoked.toString().replaceAll("\\.\\d+", "") + " 6\n");
        try {
            assertEquals("0 0 4", codes(verify(card("ec"), null)));
            assertEquals("0 0 5", codes(verify(card("rsa"), null)));
            // Verifying at a time one day before the revocation is expected to give code 0 for the
            // same certificate.
            assertEquals("0 0 0", codes(verify(card("ec"), revoked.minusSeconds(86400).toString())));
            assertEquals("0 0 2", codes(verify(card("ec"), "2024-06-01T00:00:00Z")));
        } finally {
            ocsp.stop(0);
        }
        // Runs after the responder has stopped, so nothing answers on 8091.
        assertEquals("0 0 3", codes(verify(card("ec"), null))); // no OCSP responder and no CRL
    }

    @Test
    void certificateStatusByCrlWhenOcspDoesNotAnswer() throws Exception {
        TestClient.startWebClient();
        // Binds the same port 8091 the OCSP responder used, but serves only /crl, so OCSP requests
        // get 404. The CRL is signed by the test CA and lists serial 3.
        HttpServer crl = serve(8091, Map.of("/crl", crl(caCert(), caKey(), 3)));
        try {
            assertEquals("0 0 0", codes(verify(card("ec"), null)));
            assertEquals("0 0 4", codes(verify(card("rsa"), null)));
        } finally {
            crl.stop(0);
        }
    }

    @Test
    void chainFromTrustListAiaAndLdapOrUntrustedCa() throws Exception {
        TestClient.startWebClient();
        KeyPair other = rsa(), sub = rsa(), user = rsa();
        // A self-signed CA missing from the trust list; the signer certificate issued under it is
        // expected to give certificate code 1.
        X509Certificate otherCa = issue("CN=Other CA,C=AT", other, null, null, 1, true, null, null);
        String untrusted = TestClient.sendXml(request("sl12", "Silent=\"true\"", null, sign(new Signer(user.getPrivate(),
                List.of(issue("CN=Mallory,C=AT", user, otherCa, other.getPrivate(), 2, false, null, null), otherCa)),
                "Hallo Welt", null, null), ""));
        assertEquals("0 0 1", codes(untrusted), untrusted);

        // an intermediate CA under the trusted test CA, found only through the signer's caIssuers address
        Map<String, byte[]> files = new HashMap<>();
        // Port 0 gives a free port; the files are added after the server starts, and requests read
        // the shared map at request time.
        HttpServer http = serve(0, files);
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        X509Certificate subCa = issue("CN=Sub CA,O=Stand-in test PKI,C=AT", sub, caCert(), caKey(), 10, true, null, null);
        // The signer's certificate names the sub CA download and its CRL on the local server, and
        // it is the only certificate in KeyInfo.
        X509Certificate signer = issue("CN=Sub User,C=AT", user, subCa, sub.getPrivate(), 11, false, base + "/sub.der", base + "/sub.crl");
        files.put("/sub.der", subCa.getEncoded());
        // An empty CRL from the sub CA, so the signer comes out not revoked.
        files.put("/sub.crl", crl(subCa, sub.getPrivate()));
        // and one whose certificate only the LDAP directory named in ca.xml holds
        X509Certificate ldapCa = issue("CN=LDAP CA,O=Stand-in test PKI,C=AT", other, caCert(), caKey(), 12, true, null, null);
        X509Certificate ldapUser = issue("CN=LDAP User,C=AT", user, ldapCa, other.getPrivate(), 13, false, null, base + "/sub2.crl");
        files.put("/sub2.crl", crl(ldapCa, other.getPrivate()));
        java.net.ServerSocket ldap = ldap(ldapCa);
        Path caXml = Path.of(System.getProperty("obvitor.installdir"), "config/settings/ca.xml");
        // The original bytes are saved first so the finally block can restore ca.xml even when an
        // assertion fails.
        byte[] caXmlBefore = Files.readAllBytes(caXml);
        // Points the CA entry at the LDAP listener's actual port, with empty credentials.
        Files.writeString(caXml, "<Zertifizierungsinstanzen><CA ID=\"CN=LDAP CA\" Ldap=\"ldap://127.0.0.1:" + ldap.getLocalPort()
                + "/o=test\" User=\"\" Pwd=\"\"/></Zertifizierungsinstanzen>");
        try {
            String ok = TestClient.sendXml(request("sl12", "Silent=\"true\"", null, sign(new Signer(user.getPrivate(), List.of(signer)),
                    "Hallo Welt", null, null), ""));
            assertEquals("0 0 0", codes(ok), ok);
            String fromLdap = TestClient.sendXml(request("sl12", "Silent=\"true\"", null, sign(new Signer(user.getPrivate(),
                    List.of(ldapUser)), "Hallo Welt", null, null), ""));
            assertEquals("0 0 0", codes(fromLdap), fromLdap);
        } finally {
            // Restores the config before stopping the servers.
            Files.write(caXml, caXmlBefore);
            ldap.close();
            http.stop(0);
        }
    }

    @Test
    void supplementsGiveDetachedDataAndDetailsTheSignedData() throws Exception {
        TestClient.startWebClient();
        HttpServer ocsp = ocsp("02 = good\n");
        try {
            // A detached signature over a loopback URI; signing reads the data from the local
            // dereferencer, so nothing listens there.
            String sig = sign(card("ec"), "Hallo Welt", "http://127.0.0.1:9/data.txt", null);
            // The Supplement's Reference must equal the signed URI so the responder uses this
            // content instead of fetching it.
            String supplement = "<sl:Supplement><sl:Content Reference=\"http://127.0.0.1:9/data.txt\"><sl:Base64Content>%s"
                    + "</sl:Base64Content></sl:Content></sl:Supplement>";
            // With Details="true" the answer is expected to include the signed text and the
            // signing time.
            String ok = TestClient.sendXml(request("sl12", "Silent=\"true\" Details=\"true\"", null, sig,
                    String.format(supplement, b64("Hallo Welt".getBytes(StandardCharsets.UTF_8)))));
            assertEquals("0 0 0", codes(ok), ok);
            assertTrue(ok.contains("Hallo Welt</sl11:Data>") && ok.contains("SigningTime>"), ok);
            // A supplement with different bytes breaks the detached reference digest, so the first
            // code is 1.
            String other = TestClient.sendXml(request("sl12", "Silent=\"true\"", null, sig,
                    String.format(supplement, b64("Hallo Welt!".getBytes(StandardCharsets.UTF_8)))));
            assertEquals("1", codes(other).substring(0, 1), other);
        } finally {
            ocsp.stop(0);
        }
    }

    @Test
    void viewerShowsTheSignedData() throws Exception {
        TestClient.startWebClient();
        HttpServer ocsp = ocsp("02 = good\n");
        try {
            // A one-element array carries the answer out of the lambda.
            String[] answer = new String[1];
            // Without Silent the request waits for the viewer window to close, so it is sent on
            // its own thread while this thread drives the window.
            Thread t = new Thread(() -> {
                try {
                    answer[0] = TestClient.sendXml(request("sl12", "", null, sign(card("ec"), "Hallo Welt", null, null), ""));
                } catch (Exception e) {
                    answer[0] = e.toString();
                }
            });
            t.start();
            // Waits up to 30 seconds for the Viewer to open.
            Window v = TestClient.awaitWindow(w -> w instanceof Viewer, 30000);
            assertTrue(TestClient.find(v, JTextComponent.class, x -> x.getText().contains("Hallo Welt")) != null);
            String signerRow = TestClient.find(v, JTable.class, x -> x.getRowCount() > 0).getValueAt(0, 0).toString();
            // The row is read before pressing Schliessen, because closing the window lets the
            // request finish.
            TestClient.press(v, "Schliessen");
            // Waits up to 30 seconds for the request thread to store its answer before the answer
            // is checked.
            t.join(30000);
            // the signer row is labelled as certificate
            assertEquals(LangRes.getInstance().getBundle().getString("SLMsg_30"), signerRow);
            // An exception text in the answer yields "- - -" here and fails with that text as the
            // message.
            assertEquals("0 0 0", codes(answer[0]), answer[0]);
        } finally {
            ocsp.stop(0);
        }
    }
}
