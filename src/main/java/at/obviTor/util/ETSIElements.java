/*
 * Parses a XAdES SignedProperties element into three values kept for the getters: the signing
 * time, the issuer and serial of the signing certificate, and one format record per
 * DataObjectFormat. All parsing happens in the constructor. It finds elements through first by
 * namespace and local name, so the namespace string from the caller decides which ETSI namespace
 * is read. The Cert children are looked up in the XML-DSig namespace instead.
 */
package at.obviTor.util;

import at.obviTor.secsign.util.DateParser;

import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * liest die signierten XAdES-Eigenschaften (etsi:SignedProperties), wie sie SL_CXSR_11.createEtsiXML
 * schreibt: Signaturzeitpunkt, Signaturzertifikat und die Formate der signierten Daten
 */
public class ETSIElements {

  /**
   * Signaturzeitpunkt; getDate ist null, wenn etsi:SigningTime fehlt.
   */
  public static class SigningTime {
    private final Date date;

    SigningTime(Date date) {
      this.date = date;
    }

    public Date getDate() {
      return date;
    }
  }

  private SigningTime signingTime;
  private ETSISigningCertificate signingCertificate;
  private ETSIDataObjectFormat[] dataObjectFormats;

  public ETSIElements(Element properties, String sNameSpace) throws Exception {
    Element time = first(properties, sNameSpace, "SigningTime");
    // A SigningTime object is created even when the element is absent, so a constructed
    // ETSIElements never returns null from getSigningTime; only its date can be null.
    signingTime = new SigningTime(time == null ? null : DateParser.parse(time.getTextContent()));

    // Only the first Cert anywhere below properties is read, and without one signingCertificate
    // stays null. A Cert lacking X509IssuerName or X509SerialNumber ends the constructor with an
    // exception.
    Element cert = first(properties, sNameSpace, "Cert");
    if (cert != null) {
      String dsig = "http://www.w3.org/2000/09/xmldsig#";
      signingCertificate = new ETSISigningCertificate(first(cert, dsig, "X509IssuerName").getTextContent().trim(),
          first(cert, dsig, "X509SerialNumber").getTextContent().trim());
    }

    // getElementsByTagNameNS searches all descendants in document order, so the array holds one
    // entry per DataObjectFormat at any depth, in that order, and is empty rather than null when
    // there are none.
    NodeList formats = properties.getElementsByTagNameNS(sNameSpace, "DataObjectFormat");
    dataObjectFormats = new ETSIDataObjectFormat[formats.getLength()];
    for (int i = 0; i < dataObjectFormats.length; i++) {
      Element format = (Element) formats.item(i);
      Element mimeType = first(format, sNameSpace, "MimeType");
      // A missing MimeType passes null, which ETSIDataObjectFormat keeps as the mime type with no
      // charset.
      dataObjectFormats[i] = new ETSIDataObjectFormat(format.getAttribute("ObjectReference"),
          mimeType == null ? null : mimeType.getTextContent().trim());
    }
  }

  /**
   * item(0) yields null when nothing matches, so callers get null rather than an exception for a
   * missing element.
   */
  private static Element first(Element parent, String sNameSpace, String sLocalName) {
    return (Element) parent.getElementsByTagNameNS(sNameSpace, sLocalName).item(0);
  }

  public SigningTime getSigningTime() {
    return signingTime;
  }

  public ETSISigningCertificate getSigningCertificate() {
    return signingCertificate;
  }

  public ETSIDataObjectFormat[] getDataObjectFormats() {
    return dataObjectFormats;
  }
}
