/*
 * Builds and parses an S/MIME signed-data message in one of two shapes. When opaque, the content
 * is serialized as a MIME message through a pipe into an SMimeSigned stream, producing a single
 * pkcs7-mime body. Otherwise the object is a multipart/signed container whose writeTo assembles a
 * content part and a detached smime.p7s signature part. The DataSource constructor reads either
 * shape, feeds the signed content to the signed-data object and rebuilds the content lazily as a
 * MimeMessage in getDataHandler. Content must be set before writeTo unless the type is certs-only.
 */
package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SecurityProvider;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.utils.LineInputStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class SignedContent extends MimeMultipart {

   /**
    * Extra headers for the content, copied on in writeTo only when its type starts with neither
    * message nor multipart; transferEncoding follows the same rule.
    */
   Header[] headers;

   String transferEncoding;

   /**
    * The content as a MIME message, built in the opaque branch of writeTo or parsed from the
    * signed data in getDataHandler; getContentInputStream serializes it.
    */
   MimeMessage message;

   public static final String CERTS_ONLY = "certs-only";

   public static final String SIGNED_DATA = "signed-data";

   /**
    * Value of the smime-type parameter; certs-only makes writeTo skip the content, makes every
    * verify method fail and selects the file name smime.p7c.
    */
   String smimeType;

   boolean parsed;

   /**
    * True for a pkcs7-mime body with the content inside the signed data, false for
    * multipart/signed with a detached signature.
    */
   boolean opaque = true;

   DataHandler dataHandler;

   /**
    * SMimeSigned when opaque, JMailSMimeSigned for multipart/signed; methods reach both through
    * casts to SignedDataStream.
    */
   SMimeSigned signedData;

   private static boolean debug = DebugCMS.getDebugMode() && SignedContent.debug;

   public void writeTo(OutputStream outputStream) throws MessagingException, IOException {
      // Opaque form: the whole content, headers included, becomes the encapsulated data of one
      // signed-data structure.
      if (opaque) {
         InputStream inputStream = null;
         boolean bool = false;
         try {
            if ("certs-only".equals(smimeType)) {
               // A certs-only message has no content, so at least one certificate or CRL is
               // required; null and empty arrays both count as missing.
               if ((((SignedDataStream) signedData).getCertificates() == null || ((SignedDataStream) signedData)
                     .getCertificates().length == 0)
                     && (((SignedDataStream) signedData).getCRLs() == null || ((SignedDataStream) signedData)
                           .getCRLs().length == 0))
                  throw new IOException("Whether certificates nor crls are specified for certs-only message!");
            } else {
               if (dataHandler == null)
                  throw new MessagingException("Cannot send message! No data handler available!");
               String string = dataHandler.getContentType();
               bool = false;
               // A message handler whose content is already a MimeMessage is signed as is, after
               // saveChanges refreshes its headers.
               if (string.startsWith("message")) {
                  Object object = dataHandler.getContent();
                  if (object instanceof MimeMessage) {
                     message = (MimeMessage) object;
                     message.saveChanges();
                     bool = true;
                  }
               }
               // Any other content is wrapped in a session-less MimeMessage so it is serialized
               // with its own MIME headers; stored headers and encoding go only on leaf content.
               if (!bool) {
                  message = new MimeMessage((javax.mail.Session) null);
                  message.setDataHandler(dataHandler);
                  if (!string.startsWith("message") && !string.startsWith("multipart")) {
                     if (headers != null)
                        for (int i = 0; i < headers.length; i++)
                           message.setHeader(headers[i].getName(), headers[i].getValue());
                     if (transferEncoding != null)
                        message.setHeader("Content-Transfer-Encoding", transferEncoding);
                  }
                  message.saveChanges();
                  // saveChanges adds Message-ID and MIME-Version; removing them keeps both out of
                  // the signed bytes.
                  message.removeHeader("Message-ID");
                  message.removeHeader("Mime-Version");
               }
               // A MessagePipe thread writes the message into the pipe while signedData.writeTo
               // reads the other end on this thread; piped streams used from a single thread can
               // deadlock once the buffer fills.
               PipedOutputStream pipedOutputStream = new PipedOutputStream();
               inputStream = new PipedInputStream(pipedOutputStream);
               MessagePipe messagePipe = new MessagePipe(message, pipedOutputStream);
               messagePipe.start();
               ((SignedDataStream) signedData).setInputStream(inputStream);
            }
            signedData.writeTo(outputStream);
         } catch (Exception exception) {
            // Every failure, including the IOException for an empty certs-only message, reaches
            // the caller as a MessagingException holding only the original's toString text.
            throw new MessagingException(exception.toString());
         } finally {
            if (inputStream != null)
               inputStream.close();
         }
      } else {
         try {
            // Clear-signed form: the constructor preset micalg to sha1, so the parameter is
            // rewritten only when the digest list is not exactly one sha1.
            AlgorithmID[] algorithmIDs = ((SignedDataStream) signedData).getDigestAlgorithms();
            if (algorithmIDs != null)
               if (algorithmIDs.length != 1 || !algorithmIDs[0].equals(AlgorithmID.sha1)) {
                  // Entries are joined with commas, each the implementation name or, on
                  // NoSuchAlgorithmException, the OID name; e.g. two IDs A and B give micalg=A,B.
                  String string = "";
                  for (int i = 0; i < algorithmIDs.length; i++) {
                     if (i > 0)
                        string = string + ",";
                     try {
                        string = string + algorithmIDs[i].getImplementationName();
                     } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
                        string = string + algorithmIDs[i].getAlgorithm().getName();
                     }
                  }
                  ContentType contenttype = new ContentType(contentType);
                  contenttype.setParameter("micalg", string);
                  contentType = contenttype.toString();
               }
         } catch (ParseException parseexception) {
            throw new InternalErrorException(parseexception);
         }
         // Second part: the detached signature as an attachment named smime.p7s whose content
         // object is signedData itself.
         MimeBodyPart mimebodypart = new MimeBodyPart();
         ContentType contenttype = new ContentType(SMimeParameters.SIGNATURE_CONTENT_TYPE);
         contenttype.setParameter("name", "smime.p7s");
         mimebodypart.setDisposition("attachment");
         mimebodypart.setFileName("smime.p7s");
         mimebodypart.setContent(signedData, contenttype.toString());
         // First part wraps the content's data handler together with the signed-data object, which
         // is handed a reference to this part below.
         SMimeBodyPart smimebodypart = new SMimeBodyPart(dataHandler, (JMailSMimeSigned) signedData);
         String string = dataHandler.getContentType();
         // Leaf content takes the stored headers and encoding; a multipart other than
         // multipart/signed must be an SMimeMultipart so its headers can be updated before
         // signing; messages and nested multipart/signed are left as they are.
         if (!string.startsWith("multipart")) {
            if (!string.startsWith("message")) {
               if (headers != null)
                  for (int i = 0; i < headers.length; i++)
                     smimebodypart.setHeader(headers[i].getName(), headers[i].getValue());
               if (transferEncoding != null)
                  smimebodypart.setHeader("Content-Transfer-Encoding", transferEncoding);
            }
         } else if (!string.startsWith("multipart/signed")) {
            Object object = dataHandler.getContent();
            if (!(object instanceof SMimeMultipart))
               throw new MessagingException("Please use SMimeMultipart instead of MimeMultipart!");
            ((SMimeMultipart) object).updateHeadersBeforeSigning();
         }
         ((JMailSMimeSigned) signedData).bodyPart = smimebodypart;
         // Superclass methods are used because this class's addBodyPart overloads always throw;
         // content sits at index 0, signature at index 1.
         super.addBodyPart(smimebodypart, 0);
         super.addBodyPart(mimebodypart, 1);
         updateHeaders();
         super.writeTo(outputStream);
      }
   }

   /**
    * Verifies signer i with the given key; certs-only has no signature to check, and a missing
    * signedData raises NullPointerException.
    */
   public void verify(PublicKey publickey, int i) throws SignatureException {
      if (smimeType != null && smimeType.equals("certs-only"))
         throw new SignatureException("S/MIME message contains only certificates!");
      if (signedData == null)
         throw new NullPointerException("Cannot verify signature; no SignedData set!");
      ((SignedDataStream) signedData).verify(publickey, i);
   }

   public void verify(PublicKey publickey) throws SignatureException {
      verify(publickey, 0);
   }

   public SignerInfo verify(X509Certificate x509certificate) throws SignatureException {
      if (smimeType != null && smimeType.equals("certs-only"))
         throw new SignatureException("S/MIME message contains only certificates!");
      if (signedData == null)
         throw new NullPointerException("Cannot verify signature; no SignedData set!");
      return ((SignedDataStream) signedData).verify(x509certificate);
   }

   /**
    * Verifies signer i without a supplied key and returns the certificate signedData reports for
    * it; same certs-only and null rules.
    */
   public X509Certificate verify(int i) throws SignatureException {
      if (smimeType != null && smimeType.equals("certs-only"))
         throw new SignatureException("S/MIME message contains only certificates!");
      if (signedData == null)
         throw new NullPointerException("Cannot verify signature; no SignedData set!");
      return ((SignedDataStream) signedData).verify(i);
   }

   public X509Certificate verify() throws SignatureException {
      return verify(0);
   }

   public void setText(String string) {
      setDataHandler(new DataHandler(string, "text/plain"));
   }

   /**
    * Sets attachment disposition and file name smime.p7c or smime.p7m on the enclosing message;
    * does nothing for the clear-signed form.
    */
   public void setHeaders(Message message) {
      try {
         if (!opaque)
            return;
         message.setDisposition("attachment");
         if ("certs-only".equals(smimeType))
            message.setFileName("smime.p7c");
         else
            message.setFileName("smime.p7m");
      } catch (MessagingException messagingexception) {
         throw new InternalErrorException(messagingexception);
      }
   }

   public void setDataHandler(DataHandler datahandler) {
      dataHandler = datahandler;
   }

   public void setContentContentTransferEncoding(String string) {
      transferEncoding = string;
   }

   public void setContentContentHeaders(Header[] headers) {
      this.headers = headers;
   }

   public void setContent(Multipart multipart) {
      setDataHandler(new DataHandler(multipart, multipart.getContentType()));
   }

   public void setContent(Object object, String string) {
      setDataHandler(new DataHandler(object, string));
   }

   /**
    * For certs-only, these certificates and the CRLs are all that writeTo emits.
    */
   public void setCertificates(Certificate[] certificates) {
      ((SignedDataStream) signedData).setCertificates(certificates);
   }

   public void setCRLs(X509CRL[] x509crls) {
      ((SignedDataStream) signedData).setCRLs(x509crls);
   }

   public SignerInfo[] getSignerInfos() {
      return ((SignedDataStream) signedData).getSignerInfos();
   }

   public String getSMimeType() {
      return smimeType;
   }

   public InputStream getInputStream() throws MessagingException, IOException {
      return getDataHandler().getInputStream();
   }

   /**
    * The first call parses a MimeMessage from the signed data's content stream, consuming it; the
    * encoding is kept only for leaf content so writeTo can reapply it. Returns null when neither
    * content nor signedData exists.
    */
   public DataHandler getDataHandler() throws MessagingException {
      if (dataHandler == null && signedData != null) {
         message = new MimeMessage(null, ((SignedDataStream) signedData).getInputStream());
         dataHandler = message.getDataHandler();
         String string = dataHandler.getContentType();
         if (!string.startsWith("multipart") && !string.startsWith("message"))
            transferEncoding = message.getHeader("Content-Transfer-Encoding", null);
      }
      return dataHandler;
   }

   /**
    * Serializes the message, headers included, through a pipe filled by a MessagePipe thread while
    * the caller reads. message exists only after getDataHandler parsed it or writeTo built it, so
    * content set only through setContent gives IOException here.
    */
   public InputStream getContentInputStream() throws IOException {
      try {
         if (dataHandler == null)
            dataHandler = getDataHandler();
         if (message == null)
            throw new IOException("No message to read!");
         PipedOutputStream pipedOutputStream = new PipedOutputStream();
         PipedInputStream pipedInputStream = new PipedInputStream(pipedOutputStream);
         MessagePipe messagepipe = new MessagePipe(message, pipedOutputStream);
         messagepipe.start();
         return pipedInputStream;
      } catch (Exception exception) {
         throw new IOException(exception.getMessage());
      }
   }

   public Object getContent() throws MessagingException, IOException {
      return getDataHandler().getContent();
   }

   public Certificate[] getCertificates() {
      if (signedData == null)
         return null;
      return ((SignedDataStream) signedData).getCertificates();
   }

   public X509CRL[] getCRLs() {
      if (signedData == null)
         return null;
      return ((SignedDataStream) signedData).getCRLs();
   }

   /**
    * The signer is named by its certificate's issuer and serial number; a non-null
    * otherCertificate adds its issuer and serial number and the flag, otherwise the shorter
    * overload is used.
    */
   public void addSigner(PrivateKey privatekey, X509Certificate x509certificate,
         X509Certificate otherCertificate, boolean bool) throws NoSuchAlgorithmException {
      if (otherCertificate == null)
         signedData.addSigner(privatekey, new IssuerAndSerialNumber(x509certificate));
      else
         signedData.addSigner(privatekey, new IssuerAndSerialNumber(x509certificate),
               new IssuerAndSerialNumber(otherCertificate), bool);
   }

   public void addSigner(PrivateKey privatekey, X509Certificate x509certificate,
         AlgorithmID algorithmid, AlgorithmID algorithmid2, Attribute[] attributes)
         throws NoSuchAlgorithmException {
      signedData.addSigner(privatekey, new IssuerAndSerialNumber(x509certificate), algorithmid,
            algorithmid2, attributes);
   }

   public void addSigner(PrivateKey privatekey, X509Certificate x509certificate,
         AlgorithmID algorithmid, AlgorithmID algorithmid2,
         X509Certificate otherCertificate, boolean bool) throws NoSuchAlgorithmException {
      if (otherCertificate == null)
         signedData.addSigner(privatekey, new IssuerAndSerialNumber(x509certificate), algorithmid,
               algorithmid2);
      else
         signedData.addSigner(privatekey, new IssuerAndSerialNumber(x509certificate), algorithmid,
               algorithmid2, new IssuerAndSerialNumber(otherCertificate), bool);
   }

   public void addSigner(PrivateKey privatekey, X509Certificate x509certificate,
         AlgorithmID algorithmid, AlgorithmID algorithmid2) throws NoSuchAlgorithmException {
      signedData.addSigner(privatekey, new IssuerAndSerialNumber(x509certificate), algorithmid,
            algorithmid2);
   }

   public void addSigner(PrivateKey privatekey, X509Certificate x509certificate)
         throws NoSuchAlgorithmException {
      signedData.addSigner(privatekey, new IssuerAndSerialNumber(x509certificate));
   }

   public void addBodyPart(BodyPart bodypart, int i) throws MessagingException {
      throw new MessagingException("No supported for SignedContent!");
   }

   public void addBodyPart(BodyPart bodypart) throws MessagingException {
      throw new MessagingException("No supported for SignedContent!");
   }

   /**
    * bool selects opaque, and a certs-only type (after trimming) also sets opaque to true.
    */
   public SignedContent(boolean bool, String string) {
      // MimeMultipart("signed") leaves contentType as multipart/signed with a generated boundary,
      // kept for clear-signed and replaced when opaque.
      super("signed");
      parsed = false;
      opaque = bool;
      if (string != null) {
         smimeType = string.trim();
         if (smimeType.length() > 0 && "certs-only".equals(smimeType))
            opaque = true;
      }
      // Opaque: application/<PKCS7_MIME_SUBTYPE> named smime.p7m, with smime-type added when
      // given; certs-only switches the name to smime.p7c.
      if (bool) {
         signedData = new SMimeSigned(null, 1);
         ContentType contenttype = new ContentType("application", SMimeParameters.PKCS7_MIME_SUBTYPE, null);
         contenttype.setParameter("name", "smime.p7m");
         if (smimeType != null && smimeType.length() > 0) {
            contenttype.setParameter("smime-type", smimeType);
            if ("certs-only".equals(smimeType))
               contenttype.setParameter("name", "smime.p7c");
         }
         contentType = contenttype.toString();
      } else {
         // Clear-signed: adds the protocol parameter and a default micalg of sha1.
         signedData = new JMailSMimeSigned(null, 2);
         try {
            ContentType contenttype = new ContentType(contentType);
            contenttype.setParameter("protocol", SMimeParameters.SIGNATURE_CONTENT_TYPE);
            contenttype.setParameter("micalg", "sha1");
            contentType = contenttype.toString();
         } catch (ParseException parseexception) {
            throw new InternalErrorException(parseexception);
         }
      }
   }

   public SignedContent(boolean bool) {
      this(bool, null);
   }

   /**
    * Accepts only multipart/signed and the two pkcs7-mime types; anything else, or a JavaMail
    * error, becomes IOException.
    */
   public SignedContent(DataSource datasource) throws IOException {
      parsed = false;
      try {
         ds = datasource;
         ContentType contenttype = new ContentType(datasource.getContentType());
         contentType = contenttype.toString();
         smimeType = contenttype.getParameter("smime-type");
         if (smimeType == null)
            smimeType = "signed-data";
         if (contenttype.match("multipart/signed")) {
            opaque = false;
            String  string = contenttype.getParameter("boundary");
            String micalg = contenttype.getParameter("micalg");
            // micalg must map to at least one known digest algorithm; a missing or unknown value
            // throws before any body is read.
            AlgorithmID[] algorithmIDs = SecurityProvider.getSecurityProvider().getMicAlgs(micalg);
            if (algorithmIDs == null || algorithmIDs.length == 0)
               throw new IOException("Unknown MIC algorithm: " + micalg);
            // One line stream is shared by every step: skip to the first boundary, canonicalize
            // the content part for digesting, then read the signature part's headers and body.
            LineInputStream lineinputstream = new LineInputStream(datasource.getInputStream());
            BoundaryUtil.skipToNextBoundary(lineinputstream, string);
            InputStream inputstream = SMimeParameters.canonicalizer.canonicalizeInputStream(lineinputstream, string);
            signedData = new JMailSMimeSigned(inputstream, algorithmIDs);
            // getDataHandler parses the content stream here; the header loop below expects the
            // shared stream to sit at the signature part's headers afterwards.
            dataHandler = getDataHandler();
            parsed = false;
            // read the headers of the signature part up to the empty line
            String encoding = "7bit";
            // Reads up to the blank line; a line containing content-transfer-encoding picks the
            // encoding by substring, e.g. "Content-Transfer-Encoding: BASE64" gives base64;
            // otherwise 7bit is assumed.
            for (;;) {
               String line = lineinputstream.readLine();
               if (line == null)
                  throw new IOException("Unexpected end of stream while reading signature part headers!");
               String lowerLine = line.toLowerCase();
               if (lowerLine.indexOf("content-transfer-encoding") != -1) {
                  if (lowerLine.indexOf("binary") != -1)
                     encoding = "binary";
                  else if (lowerLine.indexOf("base64") != -1)
                     encoding = "base64";
                  else if (lowerLine.indexOf("8bit") != -1)
                     encoding = "8bit";
                  else if (lowerLine.indexOf("quoted-printable") != -1)
                     encoding = "quoted-printable";
               }
               if (debug)
                  System.out.println(line);
               if (line.length() <= 0)
                  break;
            }
            InputStream decodedStream = MimeUtility.decode(lineinputstream, encoding);
            signedData.decode(decodedStream);
         } else if (contenttype.match("application/x-pkcs7-mime")
               || contenttype.match("application/pkcs7-mime")) {
            // The whole body is the signed-data structure; certs-only has no content, so no data
            // handler is built.
            signedData = new SMimeSigned(datasource.getInputStream());
            if (smimeType.equals("certs-only"))
               dataHandler = null;
            else
               dataHandler = getDataHandler();
            parsed = true;
         } else
            throw new IOException("Unknown mime type: " + contentType);
      } catch (MessagingException messagingexception) {
         throw new IOException("Error reading message content.");
      }
   }
}
