package at.obviTor.secsign.pdf;

import at.bdc.pdf.PDFACheck;
import at.bdc.pdf.PDFAInfo;
import at.obviTor.locale.LangRes;
import at.obviTor.util.Log;
import at.obviTor.util.SCUtils;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.Hash;

import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Jpeg;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ICC_Profile;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfICCBased;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.codec.GifImage;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.cms.ContentInfo;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.ixsil.util.Utils;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.math.ecgroup.ECPoint;
import iaik.x509.X509Certificate;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * 
 * This class contains all PDF specific parts of the signing process.
 * <p/>
 * The document signing process consists of separate method calls:
 * <ul>
 * <li><tt>getEmptySignatureFields</tt> to get the empty signature fields of the document</li>
 * <li><tt>preparePDFDetached</tt> creates a detached PDF signature container and prepares the PDF document
 *     in memory including the reserved (but still empty) signature field</li>
 * <li>After calculating the secsign signature(s) the signature value is passed with
 * <tt>signPDFDetached</tt> which will put the signature into the reserved signature field</li>
 * </ul>
 *
 */
public class PDFCrypto {
  /**
   * Conversion factors between millimetres and PDF points (1 pt = 1/72 inch = 25.4/72 mm). For
   * example, 50 mm * 2.8346 = 141.7, which becomes 141 pt after the int casts below.
   */
  private static double pt2mm = 0.3527777777777778;
  private static double mm2pt = 2.8346456692913384;

  private Log log = Log.getInstance();

  // fields needed for two-step PDF signing (but only for the signing process)
  private SignerInfo signer_info;
  /**
   * State carried from preparePDFDetached to signPDFDetached, so one instance serves exactly one
   * signing pass and the two calls must run in that order on the same object.
   */
  private SignedData signed_data;
  private int iReservedLength;

  private PdfSignatureAppearance sap;
  private ByteArrayOutputStream fout;

  private ResourceBundle rb;

  public PDFCrypto() {
    log.write("class PDFCrypto: constructor:", 2);
    rb = LangRes.getInstance().getBundle();
  }

  /**
   * Provide a list of empty/pre-defined PDF signature fields.
   *
   * @param absoluteFileName the absolute path to the PDF document to check
   * @return an array of Strings of all empty or pre-defined PDF signature fields
   * @exception Exception for errors
   */
  public String[] getEmptySignatureFields(String absoluteFileName) throws Exception {
    PdfReader reader = null;
    String[] fields = null;
    try {
      reader = new PdfReader(absoluteFileName);
    } catch (Exception e) {
      log.write("class PDFCrypto: getEmptySignatureFields: Exception:" + e.getMessage(), 0);
      throw new Exception(rb.getString("PDFCrypto_10") + e.getMessage());
    } catch (NoClassDefFoundError e) {
      log.write("class PDFCrypto: getEmptySignatureFields: NoClassDefFoundError:" + e.getMessage(), 0);
      throw new Exception(rb.getString("PDFCrypto_40") + e.getMessage());
    }
    AcroFields acro = reader.getAcroFields();

    ArrayList names = acro.getBlankSignatureNames();
    // When the document has no blank signature fields, the method returns null rather than an
    // empty array.
    if (names != null && names.size() > 0) {
      fields = new String[names.size()];
      for (int i = 0; i < names.size(); i++) {
        fields[i] = (String) names.get(i);
      }
    }
    return fields;
  }

  /**
   * Prepare the PDF document, create detached PDF signature container and provide the message digest, which
   * will be used for digital signature.
   *
   * @param reason indicates if there should be a reason in the signature (same reason as in dialog drop down box)
   * @param x509_cert the X509Certificate of the user
   * @param digestType the algorithm used for hashing
   * @param md_alg the digest algorithm (the same as included in the PKCS#1 structure)
   * @param sig_alg the signature algorithm
   * @param pdf_document_bytes byte array containing the PDF document
   * @param visibleSignature if true, the signature will be drawn on the PDF document
   * @param sigImg the signature icon and location on the PDF document
   * @param sigfield null for digital signature (aka invisible) or the name of an existing signature field on the PDF document
   * @return byte[] with the message digest (encoded SET of Attributes), which will be used for calculating the signature
   * @exception Exception for errors
   */
  public byte[] preparePDFDetached(boolean reason, X509Certificate x509_cert, int digestType, AlgorithmID md_alg, AlgorithmID sig_alg, byte[] pdf_document_bytes, boolean visibleSignature, PDFSignatureIcon sigImg, String sigfield) throws Exception {

    log.write("class PDFCrypto: preparePDFDetached: start", 2);

    PublicKey publicKey = x509_cert.getPublicKey();
    boolean bECC = false;
    int iPKCS1Len = 0;

    log.write("class PDFCrypto: preparePDFDetached: after startPDFParsing", 2);
    // iPKCS1Len is the byte length of the signature placeholder. It only has to make the dummy CMS
    // container at least as large as the real one.
    if (publicKey instanceof ECPublicKey) {
      bECC = true;
      ECPoint w = ((ECPublicKey) publicKey).getW();
      byte[] x = w.getCoordinates().getX().toByteArray();
      byte[] y = w.getCoordinates().getY().toByteArray();
      // BigInteger.toByteArray may add a leading sign byte, so this sum can exceed twice the raw
      // coordinate size.
      iPKCS1Len = x.length + y.length;
    } else {
      // For a 2048-bit modulus this gives 2048 / 8 = 256 bytes.
      int iModLen = ((RSAPublicKey) publicKey).getModulus().bitLength();
      if (iModLen % 8 != 0)
        iPKCS1Len = iModLen / 8 + (8 - iModLen % 8);
      else
        iPKCS1Len = iModLen / 8;
    }

    PdfReader reader = null;
    byte[] sigReserved = null;

    this.log.write("class PDFCrypto: preparePDFDetached: before PdfReader", 2);
    try {
      reader = new PdfReader(pdf_document_bytes);
    } catch (Exception e) {
      this.log.write("class PDFCrypto: preparePDFDetached: Exception:" + e.getMessage(), 0);
      throw new Exception(rb.getString("PDFCrypto_10") + e.getMessage());
    }

    // PDF/A status decides below whether the output is tagged PDF/A-1b, whether images get an sRGB
    // profile and whether an output intent is added.
    PDFAInfo pdfPlugin = PDFACheck.isPDFA(reader.getMetadata());

    boolean bExistingSignature = false;
    PdfStamper stp = null;
    log.write("class PDFCrypto: preparePDFDetached: check if signature contained", 2);

    ArrayList ar_sig_names = reader.getAcroFields().getSignatureNames();
    if (ar_sig_names != null && ar_sig_names.size() > 0) bExistingSignature = true;

    int len;
    fout = new ByteArrayOutputStream();
    log.write("class PDFCrypto: preparePDFDetached: vor createSignature", 2);

    try {
      // '\0' keeps the source PDF version. When the document is already signed, the append flag
      // writes an incremental update so the bytes covered by earlier signatures stay unchanged.
      stp = PdfStamper.createSignature(reader, fout, '\0', null, bExistingSignature);
    } catch (Throwable a) {
      this.log.write("class PDFCrypto: preparePDFDetached: createSignature failed:" + a.getMessage(), 0);
      throw new Exception(rb.getString("PDFCrypto_10") + a.getMessage());
    }

    //if pdf document is a pdf-a document tag the document according to ISO 19005-1
    if (pdfPlugin.isPfdA()) {
      stp.getWriter().setPDFXConformance(PdfWriter.PDFA1B); //PDFA1B instead of PDFA1A, as PDFA1A requires also the authoring Tag --> this docu is not a "Tagged PDF" document
    }
    log.write("class PDFCrypto: preparePDFDetached: hier 1", 2);

    sap = stp.getSignatureAppearance();

    log.write("class PDFCrypto: preparePDFDetached: hier 2", 2);

    // preserve timestamp
    log.write("class PDFCrypto: preparePDFDetached: hier 3", 2);
    // The signing moment is taken once here and reused for the /M entry and the text appearance.
    GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMddHHmmssZZZZ");
    //set timezone to Vienna, Berlin, -> Central European TimeZone
    sdf.setTimeZone(TimeZone.getTimeZone("CET"));
    String time_zone = sdf.format(cal.getTime());
    // Converts the zone suffix into PDF date syntax, e.g. "+0100" becomes "+01'00'", as /M expects
    // after the "D:" prefix.
    time_zone = time_zone.substring(0, time_zone.length() - 2) + "'" + time_zone.substring(time_zone.length() - 2, time_zone.length()) + "'";

    log.write("class PDFCrypto: preparePDFDetached: before check signature display", 2);
    boolean bVisible = false;

    // A sigfield equal to the localized JDlgSignFile_110 text is treated like null, so no existing
    // field is used.
    if (sigfield != null && !sigfield.equals(rb.getString("JDlgSignFile_110"))) {
      // use predefined signature field for signature appearance
      sap.setVisibleSignature(sigfield);
      bVisible = true;
    } else if (visibleSignature) {
      // user has chosen to use a signature icon, therefore the appearance must be prepared
      float psWidth = reader.getPageSize(1).getWidth();
      float psHeight = reader.getPageSize(1).getHeight();
      int idx = 0;
      // A negative X is the gap between the field's right edge and the page's right edge. With X =
      // -10 and length 50, the left edge lies 60 mm in from the right edge.
      int lx = 0, ly = 0, ux = 0, uy = 0;

      // iText uses a coordinate system starting at the lower left corner
      // but_signature icon location refers to the top left corner of the signature section
      // therefore in the following calculations: Y-Axes flipped and the signature height is met

      if (sigImg.getPDF_X() < 0)
        lx = ((int) psWidth) - ((int) ((sigImg.getPDF_length() - sigImg.getPDF_X()) * mm2pt));
      else
        lx = (int) (sigImg.getPDF_X() * mm2pt);

      ux = lx + (int) (sigImg.getPDF_length() * mm2pt);


      if (sigImg.getPDF_Y() < 0) {
        // bottom of page +
        uy = (int) ((sigImg.getPDF_high() - sigImg.getPDF_Y()) * mm2pt);
        // A negative Y is the gap between the field's bottom edge and the page bottom. Here uy is
        // the top edge and ly the bottom edge.
        ly = uy - (int) (sigImg.getPDF_high() * mm2pt);
      } else {
        // top of page -
        uy = ((int) psHeight) - ((int) ((sigImg.getPDF_Y() + sigImg.getPDF_high()) * mm2pt));
        // For Y >= 0, uy is the lower edge and ly the upper one. On an 842 pt page with Y = 30 and
        // high = 20: uy = 842 - 141 = 701 and ly = 701 + 56 = 757.
        ly = uy + (int) (sigImg.getPDF_high() * mm2pt);
      }

      log.write("class PDFCrypto: preparePDFDetached: x1: " + lx + ", x2: " + ux + ", y1: " + uy + ", y2: " + ly, 2);
      sap.setVisibleSignature(new Rectangle(lx, uy, ux, ly), idx + 1, null);
      bVisible = true;
    }
    if (bVisible) { // render the signature appearance (independent of consisting of icon or text)
      Image img = null;

      // Both the predefined-field and the icon branch render from sigImg. An empty path, an
      // unsupported extension or an unreadable file leaves img null, and the text appearance is
      // used instead.
      if (sigImg.getPDF_Path() != null && sigImg.getPDF_Path().length() > 0)

      {
        try {
          // The image type is chosen by file extension only; .jpg, .jpeg and .gif are read.
          if (sigImg.getPDF_Path().toLowerCase().endsWith(".jpg") || sigImg.getPDF_Path().toLowerCase().endsWith(".jpeg")) {
            InputStream in = new FileInputStream(sigImg.getPDF_Path());
            byte[] buf = Utils.readFromInputStream(in);
            in.close();
            img = new Jpeg(buf);
            if (pdfPlugin.isPfdA()) {
              this.log.write("class PDFCrypto: preparePDFDetached: set ICC-Profile for PDF-A document (jpeg)", 2);
              img.getICCProfile();
              // In a PDF/A document the image is tagged with the bundled sRGB profile, the same
              // profile used for the output intent below.
              img.tagICC(srgbProfile());
            }
          } else if (sigImg.getPDF_Path().toLowerCase().endsWith(".gif")) {
            InputStream in = new FileInputStream(sigImg.getPDF_Path());
            byte[] buf = Utils.readFromInputStream(in);
            in.close();
            GifImage image = new GifImage(buf);
            // iText numbers GIF frames from 1, so this takes the first frame.
            img = image.getImage(1);
            if (pdfPlugin.isPfdA()) {
              this.log.write("class PDFCrypto: preparePDFDetached: set ICC-Profile for PDF-A document (gif)", 2);
              img.getICCProfile();
              img.tagICC(srgbProfile());
            }
          }
        } catch (Exception ee) { // file not found or no image
        }
      }

      if (img != null) {
        // The font is embedded with Identity-H encoding, so any characters of the signer's name
        // can be shown and the appearance keeps the fonts embedded as PDF/A requires.
        BaseFont bfSigner = BaseFont.createFont("at/bdc/pdfaData/times.ttf", "Identity-H", true);
        Font fonSigner = new Font(bfSigner, 10);
        sap.setLayer2Font(fonSigner);
        sap.setLayer2Text("");
        sap.setImage(img);
      } else {
        //CN aus DN lesen
        String commonName = ((Name) x509_cert.getSubjectDN()).getRDN(ObjectID.commonName);

        BaseFont bfSigner = BaseFont.createFont("at/bdc/pdfaData/times.ttf", "Identity-H", true);
        Font fonSigner = new Font(bfSigner, 10);
        sap.setLayer2Font(fonSigner);
        // Text fallback: the subject CN plus the signing time formatted with the JVM default time
        // zone.
        sap.setLayer2Text("Digitally signed by " + commonName + "\nDate: " + cal.getTime().toString());
      }
    }
    log.write("class PDFCrypto: preparePDFDetached: hier 4", 2);
    // Create filter and subfilter
    PdfDictionary dic = new PdfDictionary();

    if (bECC) {
      dic.put(PdfName.FILTER, PdfName.ADOBE_PPKMS);
    } else {
      dic.put(PdfName.FILTER, PdfName.ADOBE_PPKMS);
    }
    log.write("class PDFCrypto: preparePDFDetached: hier 5", 2);

    // Signature dictionary entries: /Reason is either the localized text or empty, /Name is the
    // subject CN.
    dic.put(PdfName.TYPE, new PdfName("Sig"));
    if (reason)
      dic.put(PdfName.REASON, new PdfString(rb.getString("PDFCrypto_30")));
    else
      dic.put(PdfName.REASON, new PdfString(""));
    dic.put(PdfName.M, new PdfString("D:" + time_zone));
    dic.put(PdfName.LOCATION, new PdfString(""));
    dic.put(PdfName.NAME, new PdfString("" + ((Name) x509_cert.getSubjectDN()).getRDNValue(ObjectID.commonName)));
    // ETSI.CAdES.detached means /Contents holds a CMS SignedData without the signed bytes, so it
    // must carry the signing-certificate attribute added below.
    dic.put(PdfName.SUBFILTER, new PdfName("ETSI.CAdES.detached"));
    sap.setCryptoDictionary(dic);

    //if pdf document is a pdf-a document tag the document according to ISO 19005-1
    if (pdfPlugin.isPfdA()) {
      //create output intent dictionary --> see pdfa1 specification
      PdfDictionary outi = new PdfDictionary(PdfName.OUTPUTINTENT);
      outi.put(PdfName.OUTPUTCONDITIONIDENTIFIER, new PdfString("sRGB IEC61966-2.1"));
      outi.put(PdfName.INFO, new PdfString("sRGB IEC61966-2.1"));
      outi.put(PdfName.S, PdfName.GTS_PDFA1);

      //to enable pdfa1b conformance we need to add srgb color profile to the document, according to PDFA 1 specification
      ICC_Profile icc = srgbProfile();

      PdfICCBased ib = new PdfICCBased(icc);
      ib.remove(PdfName.ALTERNATE);
      // PDF/A-1 needs an output intent with an embedded ICC profile. The profile is added as an
      // indirect object and referenced from the catalog's /OutputIntents.
      outi.put(PdfName.DESTOUTPUTPROFILE, stp.getWriter().addToBody(ib).getIndirectReference());
      reader.getCatalog().put(PdfName.OUTPUTINTENTS, new PdfArray(outi));
    }
    log.write("class PDFCrypto: preparePDFDetached: hier 6", 2);

    // First pass: build a throw-away CMS container of the final shape (same certificate,
    // attributes and digest and signature lengths) purely to learn how many bytes /Contents must
    // reserve.
    byte[] no_content = new byte[1];
    no_content[0] = (byte) 0;
    SignedData sd = new SignedData(no_content, 2);
    sd.setCertificates(new X509Certificate[]{x509_cert});
    IssuerAndSerialNumber ias = new IssuerAndSerialNumber(x509_cert);
    log.write("class PDFCrypto: preparePDFDetached: hier 7", 2);

    SignerInfo signerInfo = new SignerInfo(ias, md_alg, sig_alg, null);

    Attribute[] signed_attributes = new Attribute[3];
    // The contentType attribute is an AttributeValue with the following ASN type:
    // ContentType ::= OBJECT IDENTIFIER
    signed_attributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[]{ObjectID.pkcs7_data});

    log.write("class PDFCrypto: preparePDFDetached: hier 8", 2);

    // All-zero placeholder digest of the right length: 32 bytes for SHA-256, 20 bytes otherwise.
    byte[] dummy = null;
    if (md_alg.equals(AlgorithmID.sha256)) {
      dummy = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
          (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
          (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    } else {
      dummy = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
          (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
    }

    // The messageDigest is an AttributeValue with the following ASN type:
    // Attribute  ::=  SEQUENCE  {
    // attrType OBJECT IDENTIFIER,
    // attrValues SET OF AttributeValue }
    // AttributeValue ::= ANY
    signed_attributes[1] = new Attribute(ObjectID.messageDigest, new ASN1Object[]{new OCTET_STRING(dummy)});

    signed_attributes[2] = createESSSigningCertificate(x509_cert);

    signerInfo.setSignedAttributes(signed_attributes);
    log.write("class PDFCrypto: preparePDFDetached: hier 9", 2);

    // Zero-filled placeholder with the length of the expected signature value.
    signerInfo.setEncryptedDigest(new byte[iPKCS1Len]);

    sd.addSignerInfo(signerInfo);
    ContentInfo ci = new ContentInfo(sd);
    ci.setContent(sd);
    byte[] pk_new = ci.toByteArray();

    log.write("class PDFCrypto: preparePDFDetached: hier 10", 2);
    HashMap exc = new HashMap();
    // /Contents is written as hex, two characters per byte, plus slack. A 1500-byte dummy reserves
    // (1500 + 21) * 2 = 3042 characters.
    exc.put(PdfName.CONTENTS, new Integer((pk_new.length + 1 + 20) * 2));
    sap.preClose(exc); // check EXT_LEN
    log.write("class PDFCrypto: preparePDFDetached: hier 11", 2);
    ByteArrayOutputStream fish = new ByteArrayOutputStream();
    // 8 MiB read buffer.
    byte[] pt = new byte[8388608];

    // After preClose, the range stream yields the document bytes except the reserved /Contents
    // hole; these bytes are what the signature covers.
    InputStream bb = sap.getRangeStream();
    while ((len = bb.read(pt)) > 0)
      fish.write(pt, 0, len);

    sigReserved = fish.toByteArray();

    log.write("class PDFCrypto: preparePDFDetached: hier 12", 2);
    // Second pass: the real container with the same certificate and algorithms. Only messageDigest
    // changes, now holding the hash of the byte ranges.
    signed_data = new SignedData(sigReserved, 2);
    signed_data.setCertificates(new X509Certificate[]{x509_cert});
    ias = new IssuerAndSerialNumber(x509_cert);

    signer_info = new SignerInfo(ias, md_alg, sig_alg, null);

    log.write("class PDFCrypto: preparePDFDetached: hier 13", 2);

    signed_attributes = new Attribute[3];
    // The contentType attribute is an AttributeValue with the following ASN type:
    // ContentType ::= OBJECT IDENTIFIER
    signed_attributes[0] = new Attribute(ObjectID.contentType, new ASN1Object[]{ObjectID.pkcs7_data});

    byte[] md_pk = null;
    try {
      md_pk = Hash.hash(sigReserved, digestType);
    } catch (CardAdminException ex) {
      this.log.write("class PDFCrypto: preparePDFDetached: error during hash:" + ex.getErrorCode(), 0);
      throw new Exception(rb.getString("PDFCrypto_20"));
    }

    log.write("class PDFCrypto: preparePDFDetached: hier 14", 2);

    // The messageDigest is an AttributeValue with the following ASN type:
    // Attribute  ::=  SEQUENCE  {
    // attrType OBJECT IDENTIFIER,
    // attrValues SET OF AttributeValue }
    // AttributeValue ::= ANY
    signed_attributes[1] = new Attribute(ObjectID.messageDigest, new ASN1Object[]{new OCTET_STRING(md_pk)});

    signed_attributes[2] = createESSSigningCertificate(x509_cert);

    signer_info.setSignedAttributes(signed_attributes);

    log.write("class PDFCrypto: preparePDFDetached: hier 15", 2);
    // return the encoded attributes, which should be signed:
    byte[] to_be_signed = null;
    // What the caller signs is the DER encoding of the signed attributes as a SET OF, not the PDF
    // bytes. signer_info holds the same attributes, so the signature matches.
    ASN1Object signature_attributes = ASN.createSetOf((ASN1Type[]) signed_attributes, true);
    to_be_signed = iaik.asn1.DerCoder.encode(signature_attributes);

    // Largest container size signPDFDetached will accept. The 20 spare bytes absorb size
    // differences between the placeholder and the real container.
    iReservedLength = pk_new.length + 20;
    log.write("class PDFCrypto: preparePDFDetached: hier 16", 2);

    return to_be_signed;
  }

  /**
   * Place the signature in the reserved signature field of the PDF document.
   *
   * This method must be called <b>after</b> the <tt>preparePDFDetached</tt>method.
   *
   * @param pk_original the signed message digest of the PDF document<br>
   *    (signing for PDF must be performed by the calling program)
   * @return the signed PDF document (detached, the original PDF document did not change)
   * @exception Exception for errors or if the message digest can not be placed into the signature field
   */
  public byte[] signPDFDetached(byte[] pk_original) throws Exception {

    try {
      byte[] sigReserved = null;

      // Must follow preparePDFDetached on this instance; pk_original is the signature over the
      // bytes it returned.
      signer_info.setEncryptedDigest(pk_original);
      signed_data.addSignerInfo(signer_info);
      ContentInfo ci = new ContentInfo(signed_data);
      ci.setContent(signed_data);
      byte[] pk_new = ci.toByteArray();

      // The container cannot grow past the space already fixed in the PDF.
      if (iReservedLength < pk_new.length)
        throw new Exception("reservierte PKCS7 Struktur ist zu kurz");
      // Zero padding brings the container up to exactly iReservedLength bytes.
      byte[] paddingZeros = new byte[iReservedLength - pk_new.length];
      for (int i = 0; i < paddingZeros.length; i++)
        paddingZeros[i] = (byte) 0;

      pk_new = SCUtils.concat(pk_new, paddingZeros);

      PdfDictionary dic2 = new PdfDictionary();
      // /Contents is written as a hex string, matching the hex-sized reservation made in preClose.
      dic2.put(PdfName.CONTENTS, new PdfString(pk_new).setHexWriting(true));
      // Fills the reserved hole and finishes the stream; fout then holds the complete signed PDF.
      sap.close(dic2);
      sigReserved = fout.toByteArray();
      return sigReserved;
    } finally {
      try {
        fout.close();
      } catch (Exception ee) {
        //ignore
      }
    }

  }

  /**
   * The bundled sRGB profile for PDF/A documents; the resource stream is closed after reading.
   */
  private static ICC_Profile srgbProfile() throws IOException {
    InputStream iccIn = PdfStamper.class.getResourceAsStream("/at/bdc/pdfaData/srgb.profile");
    try {
      return ICC_Profile.getInstance(iccIn);
    } finally {
      if (iccIn != null) iccIn.close();
    }
  }

  /**
   * Creates a signed attribute containing an ESS signing certificate
   * attribute value.
   */
  /*
    ASN:

    SigningCertificate ::= SEQUENCE {
      certs        SEQUENCE OF ESSCertID,
      policies     SEQUENCE OF PolicyInformation OPTIONAL }

    ESSCertID ::=  SEQUENCE {
      certHash                 Hash,
      issuerSerial             IssuerSerial OPTIONAL }

      Hash ::= OCTET STRING -- SHA-256 hash of entire certificate

    IssuerSerial ::= SEQUENCE {
      issuer                   GeneralNames,
      serialNumber             CertificateSerialNumber }
   */
  private Attribute createESSSigningCertificate(X509Certificate x509_cert) throws Exception {

    SEQUENCE certs = new SEQUENCE();
    SEQUENCE essCertID = new SEQUENCE();
    // SigningCertificateV2 ::= SEQUENCE { certs SEQUENCE OF ESSCertIDv2 }. The outer SEQUENCE is
    // the attribute value, the inner one is the list holding a single ESSCertIDv2.
    essCertID.addComponent(createESSCertID(x509_cert));
    certs.addComponent(essCertID);

    // id-aa-signingCertificateV2 from RFC 5035.
    ObjectID omID = new ObjectID("1.2.840.113549.1.9.16.2.47", "1.2.840.113549.1.9.16.2.47", "1.2.840.113549.1.9.16.2.47");
    Attribute signingCertAttr = new Attribute(omID, new ASN1Object[]{certs});
    return signingCertAttr;
  }

  /**
   * Creates the ESS certificate ID, i.e., the HASH over the whole
   * certificate.
   */
  private ASN1Object createESSCertID(X509Certificate x509_cert) throws Exception {
    SEQUENCE essCertID = new SEQUENCE();

    // add the HASH over the certificate:
    essCertID.addComponent(new OCTET_STRING(x509_cert.getFingerprint("SHA-256")));

    // add IssuerSerial:
    essCertID.addComponent(createESSIssuerSerial(x509_cert));

    return essCertID;
  }

  /**
   * Creates the ESS Issuer Serial data structure, consisting of the
   * certificate's issuer and the certificate's serial number.
   */
  private ASN1Object createESSIssuerSerial(X509Certificate x509_cert) throws Exception {
    SEQUENCE issuerSerial = new SEQUENCE();
    issuerSerial.addComponent(createESSIssuer(x509_cert));
    issuerSerial.addComponent(new INTEGER(x509_cert.getSerialNumber()));
    return issuerSerial;
  }

  /**
   * Creates just the issuer part of the ESS Issuer Serial data structure.
   */
  private ASN1Object createESSIssuer(X509Certificate x509_cert) throws Exception {
    // add the issuer as DirectoryName in a GeneralName:
    GeneralName generalName = new GeneralName(GeneralName.directoryName, (Name) x509_cert.getIssuerDN());
    // we need a GeneralNames:
    GeneralNames generalNames = new GeneralNames(generalName);
    // The issuer is encoded as a single directoryName inside GeneralNames, as IssuerSerial
    // requires.
    ASN1Object encodedGeneralNames = generalNames.toASN1Object();
    return encodedGeneralNames;
  }

}
