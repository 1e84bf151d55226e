// Stand-in for IAIK's iaik.ixsil.keyinfo.x509.X509Data: the hints of a ds:X509Data element. A hint is an
// X509Certificate, an X509CRL, an issuer/serial pair (Object[] {X500Principal, BigInteger}), a subject name
// (X500Principal) or a subject key identifier (byte[]); certificates are parsed as iaik.x509.X509Certificate.
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class X509Data {
  protected static final String DSIG_NS_ = "http://www.w3.org/2000/09/xmldsig#";

  protected List hints_ = new ArrayList();

  public X509Data() {
  }

  public X509Data(Element x509DataElem) throws KeyProviderException {
    try {
      for (Node n = x509DataElem.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() != Node.ELEMENT_NODE || !DSIG_NS_.equals(n.getNamespaceURI())) {
          continue;
        }
        Element e = (Element) n;
        String name = e.getLocalName();
        if (name.equals("X509Certificate")) {
          hints_.add(new iaik.x509.X509Certificate(base64(e)));
        } else if (name.equals("X509CRL")) {
          hints_.add(CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(base64(e))));
        } else if (name.equals("X509IssuerSerial")) {
          hints_.add(new java.lang.Object[] {new X500Principal(text(e, "X509IssuerName")),
              new BigInteger(text(e, "X509SerialNumber"))});
        } else if (name.equals("X509SubjectName")) {
          hints_.add(new X500Principal(DOMUtils.getCharacterData(e).trim()));
        } else if (name.equals("X509SKI")) {
          hints_.add(base64(e));
        }
      }
    } catch (Exception e) {
      throw new KeyProviderException("KeyProvider.20", e);
    }
  }

  public void insertHintAt(java.lang.Object hint, int position) {
    hints_.add(position, hint);
  }

  public java.lang.Object getHintAt(int position) {
    return hints_.get(position);
  }

  public int getHintNumber() {
    return hints_.size();
  }

  public Element toElement(Document doc) throws KeyProviderException {
    try {
      Element x509DataElem = element(doc, "X509Data", null);
      for (int i = 0; i < hints_.size(); i++) {
        java.lang.Object hint = hints_.get(i);
        if (hint instanceof X509Certificate) {
          element(x509DataElem, "X509Certificate", base64(((X509Certificate) hint).getEncoded()));
        } else if (hint instanceof X509CRL) {
          element(x509DataElem, "X509CRL", base64(((X509CRL) hint).getEncoded()));
        } else if (hint instanceof java.lang.Object[]) {
          java.lang.Object[] issuerSerial = (java.lang.Object[]) hint;
          Element issuerSerialElem = element(x509DataElem, "X509IssuerSerial", null);
          element(issuerSerialElem, "X509IssuerName", ((X500Principal) issuerSerial[0]).getName());
          element(issuerSerialElem, "X509SerialNumber", issuerSerial[1].toString());
        } else if (hint instanceof X500Principal) {
          element(x509DataElem, "X509SubjectName", ((X500Principal) hint).getName());
        } else {
          element(x509DataElem, "X509SKI", base64((byte[]) hint));
        }
      }
      return x509DataElem;
    } catch (Exception e) {
      throw new KeyProviderException("KeyProvider.21", e);
    }
  }

  /** Appends a new dsig element with the given text (none if null) to parent, or makes it in doc. */
  protected static Element element(Node parent, String localName, String text) {
    Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
    Element e = doc.createElementNS(DSIG_NS_, IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + localName);
    if (text != null) {
      e.appendChild(doc.createTextNode(text));
    }
    if (parent != doc) {
      parent.appendChild(e);
    }
    return e;
  }

  protected static String text(Element parent, String localName) {
    return DOMUtils.getCharacterData(DOMUtils.getChildElementByTagNameNS(parent, DSIG_NS_, localName, 1)).trim();
  }

  protected static byte[] base64(Element e) {
    return Base64.getMimeDecoder().decode(DOMUtils.getCharacterData(e));
  }

  protected static String base64(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }
}
