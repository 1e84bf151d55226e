/*
 * Tests the XML-signature model on a Signer set up once by starting the web client. Changing a
 * signature's Id must drop the old Id from the document, a manifest must refuse a reference until
 * it has a URI, and the XPath Filter 2 transform must give the same node set when run twice on the
 * same input.
 */
package iaik.ixsil.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.obviTor.TestClient;

import iaik.ixsil.algorithms.TransformImplXPath2;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The XML-signature model that the signature requests build: Ids, manifest references, the XPath filter transform. */
class SignatureModelTest {

    /**
     * JUnit makes a new instance per test method by default, so each test gets a fresh Signer.
     */
    Signer signer;

    @BeforeAll
    static void init() throws Exception {
        TestClient.startWebClient(); // sets the library up as the program does
    }

    SignatureModelTest() throws Exception {
        signer = new Signer(new URI("xmldsig", null, "test", null, null));
    }

    @Test
    void signatureIdChangedUnregistersTheOldOne() {
        SignerSignature signature = signer.getSignature();
        signature.setId("alt");
        // Setting the Id twice, so the document may only know the second one.
        signature.setId("neu");
        Document doc = signer.toDocument();
        assertNull(doc.getElementById("alt"));
        assertNotNull(doc.getElementById("neu"));
    }

    @Test
    void referenceRefusedWithoutUriIsAddedOnceItHasOne() throws Exception {
        SignerManifest manifest = signer.createManifest();
        SignerReference reference = manifest.createReference();
        reference.setId("ref");
        // Refused while the reference has no URI.
        assertThrows(ManifestException.class, () -> manifest.addReference(reference));
        reference.setURI(new URI("#data"));
        // After setURI the same reference is accepted and returned.
        assertSame(reference, manifest.addReference(reference));
    }

    @Test
    void xPathFilterSelectsTheSameNodesWhenRunAgain() throws Exception {
        Document doc = signer.toDocument();
        Element transform = doc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:Transform");
        Element xPath = doc.createElementNS("http://www.w3.org/2002/06/xmldsig-filter2", "xf2:XPath");
        xPath.setAttributeNS(null, "Filter", "intersect");
        // The prefix t in the XPath text is resolved through the declarations on the XPath
        // element.
        xPath.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:t", "urn:t"); // the prefix needs the XPath element
        xPath.appendChild(doc.createTextNode("//t:a"));
        transform.appendChild(xPath);
        TransformImplXPath2 filter = new TransformImplXPath2();
        filter.setParameters(transform);
        // The input document with its base URI.
        filter.setInput(new ByteArrayInputStream("<t:r xmlns:t='urn:t'><t:a>1</t:a><t:b>2</t:b></t:r>".getBytes(StandardCharsets.UTF_8)), new URI("file:/data.xml"));
        assertEquals(3, ((NodeList) filter.transform()).getLength()); // <t:a>, its namespace declaration and its text
        // A second run on the same input must select the same three nodes.
        assertEquals(3, ((NodeList) filter.transform()).getLength());
    }
}
