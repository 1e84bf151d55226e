/*
 * Sends GetProperties, GetStatus and InfoboxAvailable requests to the running responder and checks
 * the parsed answers. ask starts the web client, sends the text and parses the reply through xml,
 * and all collects the texts or attributes of named descendants for comparison with expected
 * lists. The protocol version of each answer follows the request's namespace: HS_1.0 answers
 * without a namespace, and the two 1.x namespaces get 1.1 and 1.2 answers. The GetStatus test
 * clears obvitor.card to simulate a removed card and restores it in a finally block.
 */
package at.obviTor.secsign.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import at.obviTor.TestClient;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** GetProperties, GetStatus and InfoboxAvailable as a web application sends them over the TCP binding. */
class InfoRequestsTest {

    static final String SL10 = "http://www.buergerkarte.at/namespaces/securitylayer/20020225#";
    static final String SL11 = "http://www.buergerkarte.at/namespaces/securitylayer/20020831#";
    static final String SL12 = "http://www.buergerkarte.at/namespaces/securitylayer/1.2#";

    /** parses an answer namespace-aware, so a malformed answer fails here */
    static Element xml(String text) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    static Element ask(String request) throws Exception {
        TestClient.startWebClient();
        return xml(TestClient.sendXml(request));
    }

    /** texts of the children ns:name, or of the attribute attr of each */
    static List<String> all(Element e, String ns, String name, String attr) {
        // A null ns matches by plain tag name, as needed for the namespace-free HS_1.0 answers.
        NodeList l = ns == null ? e.getElementsByTagName(name) : e.getElementsByTagNameNS(ns, name);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getLength(); i++)
            r.add(attr == null ? l.item(i).getTextContent() : ((Element) l.item(i)).getAttributeNS(null, attr));
        return r;
    }

    @Test
    void getPropertiesHS10() throws Exception {
        Element r = ask("<GetPropertiesRequest Version=\"HS_1.0\"/>");
        assertEquals("GetPropertiesResponse", r.getLocalName());
        assertNull(r.getNamespaceURI());
        assertEquals(List.of("safe", "normal"), all(r, null, "KeyboxIdentifier", null));
        // The TCP binding is announced on port 20000, the port the GetStatus test then sends to.
        assertEquals(List.of("20000"), all(r, null, "Binding", "Port"));
    }

    @Test
    void getProperties11And12NameTheCardsKeyboxes() throws Exception {
        // Asked in the 1.0 namespace, the responder answers in 1.1.
        Element r = ask("<sl:GetPropertiesRequest xmlns:sl=\"" + SL10 + "\"/>");
        assertEquals(SL11, r.getNamespaceURI());
        assertEquals(List.of("SecureSignatureKeypair", "CertifiedKeypair"), all(r, SL11, "KeyboxIdentifier", null));
        // The 1.1 answer carries no Signature attribute on either keybox.
        assertEquals(List.of("", ""), all(r, SL11, "KeyboxIdentifier", "Signature"));
        assertEquals(List.of("HS_1.0", "1.1"), all(r, SL11, "ProtocolVersion", null));

        r = ask("<sl:GetPropertiesRequest xmlns:sl=\"" + SL12 + "\"/>");
        assertEquals(SL12, r.getNamespaceURI());
        assertEquals(List.of("SecureSignatureKeypair", "CertifiedKeypair"), all(r, SL12, "KeyboxIdentifier", null));
        // In 1.2 both keyboxes are marked as able to sign and not to decrypt.
        assertEquals(List.of("1", "1"), all(r, SL12, "KeyboxIdentifier", "Signature"));
        assertEquals(List.of("0", "0"), all(r, SL12, "KeyboxIdentifier", "Encryption"));
        assertEquals(List.of("TCP/IP", "HTTP", "HTTPS", "TLS"), all(r, SL12, "Binding", "Identifier"));
        assertEquals(List.of("HS_1.0", "1.1", "1.2"), all(r, SL12, "ProtocolVersion", null));
    }

    @Test
    void getStatusTellsReadyAndRemoved() throws Exception {
        Element r = ask("<sl:GetStatusRequest xmlns:sl=\"" + SL10 + "\"><sl:TokenStatus>ready</sl:TokenStatus>"
                + "<sl:MaxDelay>5</sl:MaxDelay></sl:GetStatusRequest>");
        assertEquals(SL10, r.getNamespaceURI());
        assertEquals(List.of("ready"), all(r, SL10, "TokenStatus", null));
        // after a request on 20000: the removal is awaited up to MaxDelay, the card stays in, ready
        TestClient.exchange(20000, TestClient.NULL_OPERATION.getBytes(StandardCharsets.UTF_8));
        Thread.sleep(1000); // its splash has closed
        // Waiting for "removed" is bounded by MaxDelay of 3 seconds; the 30 second limit fails the
        // test if the answer never comes, and the answer is still "ready" since the card stays in.
        Element waited = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> ask("<sl:GetStatusRequest xmlns:sl=\"" + SL12
                + "\"><sl:TokenStatus>removed</sl:TokenStatus><sl:MaxDelay>3</sl:MaxDelay></sl:GetStatusRequest>"));
        assertEquals(List.of("ready"), all(waited, SL12, "TokenStatus", null));
        String card = System.getProperty("obvitor.card");
        // An empty card path makes the responder see no card.
        System.setProperty("obvitor.card", "");
        try {
            assertEquals(List.of("removed"), all(ask("<sl:GetStatusRequest xmlns:sl=\"" + SL12 + "\"/>"), SL12, "TokenStatus", null));
            // With no card, even a wait for "removed" answers "removed".
            assertEquals(List.of("removed"), all(ask("<sl:GetStatusRequest xmlns:sl=\"" + SL12 + "\"><sl:TokenStatus>removed"
                    + "</sl:TokenStatus><sl:MaxDelay>5</sl:MaxDelay></sl:GetStatusRequest>"), SL12, "TokenStatus", null));
        } finally {
            System.setProperty("obvitor.card", card);
        }
    }

    @Test
    void infoboxAvailableListsTheCardsInfoboxes() throws Exception {
        Element r = ask("<sl:InfoboxAvailableRequest xmlns:sl=\"" + SL12 + "\"/>");
        assertEquals("InfoboxAvailableResponse", r.getLocalName());
        // The card's four infoboxes are listed in this order.
        assertEquals(List.of("IdentityLink", "Certificates", "Personendaten", "Mandates"), all(r, SL12, "InfoboxIdentifier", null));
    }
}
