package iaik.smime;

import iaik.DebugCMS;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.utils.InternalErrorException;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * CertificateRequest wrapper for S/MIME specific parts.
 */
public class PKCS10Content
{

   static final private boolean debug = DebugCMS.getDebugMode() && false;

   /**
    * The CertificateRequest to be handled and created locally
    */
   CertificateRequest certRequest;

   /**
    * The Mime message.
    */
   MimeMessage mimeMessage;

  /**
   * The content or data type.
   */
  ContentType contentTypeHeader;

   /**
    * Content encoding header.
    */
   String encoding;

   /**
    * The data handler which can be assigned to content when sending.
    */
   DataHandler dataHandler;


   /**
    * Writes the certificate request to the output stream.
    *
    * @param out the stream to write data to.
    * @throws MessagingException declared for mail content handling
    * @throws IOException if there was a problem writing data to output stream.
    */
   public void writeTo(OutputStream out) throws MessagingException, IOException{
      certRequest.writeTo(out);
   }

   /**
    * Sets the necessary headers, for an attachment file
    * @param part the part to which the headers should be added
    */

   public void setHeaders(Message part){

     try{
       part.setDisposition("attachment");
       part.setFileName( "smime.p10");
       part.addHeader("Content-Transfer-Encoding", "base64");
     }
     catch(MessagingException ex){
       throw new InternalErrorException (ex);
     }

   }

   /**
    * Sets the certificate request which is hold by this wrapper object
    *
    * @param certRequest The certificate request to be used
    */

   public void setCertRequest(CertificateRequest certRequest){

     this.certRequest = certRequest;

   }


   /**
    * Gets the Mime type of this part.
    *
    * @return   The Mime type represented as a string.
    */
   public String getContentType() {

     return contentTypeHeader.toString();

   }

   /**
    * Returns the certificate request held by this object
    */

  public CertificateRequest getCertRequest(){
    return certRequest;
  }

  /**
   * Reads a certificate request from the given data source.
   *
   * @param source the data source holding the certificate request
   * @exception IOException if the certificate request can not be read or parsed
   */
   public PKCS10Content(DataSource source)
   throws IOException
   {
     this();
     try{

        certRequest = new CertificateRequest (source.getInputStream());

     } catch (PKCSParsingException ex){
        throw new IOException(ex.getMessage());
     }

   }

   /**
    * Constructs an empty <code>PKCS10Content</code>.
    * The certificate request may be set afterwards with the
    * <code>setCertRequest(...)</code> method.
    */
   public PKCS10Content( ) {

     mimeMessage = null;
     contentTypeHeader = new ContentType("application", SMimeParameters.PKCS10_SUBTYPE, null);
     contentTypeHeader.setParameter( "name", "smime.p10");
     
   }
}
