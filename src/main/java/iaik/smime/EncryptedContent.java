package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.KeyAgreeRecipientInfo;
import iaik.cms.KeyIdentifier;
import iaik.cms.KeyTransRecipientInfo;
import iaik.cms.RecipientInfo;
import iaik.utils.InternalErrorException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.util.Enumeration;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

/**
 * An instance of this class represents an encrypted mail part. This class is
 * used when encrypting or decrypting mail messages. It can either be
 * configured or read from an input stream.
 */
public class EncryptedContent {

  static final private boolean debug = DebugCMS.getDebugMode() && false;

  /**
   * Content transfer encoding header.
   */
  String contentTransferEncoding;

  /**
   * The recipient infos.
   */
  Vector recipientInfos;

  /**
   * The encrypted content.
   */
  SMimeEncrypted smimeEncrypted;

  /**
   * Optional SignedContent which can be assigned as MIMEPart.
   */
  SignedContent signedContent;

  /**
   * The content or data type.
   */
  ContentType contentTypeHeader;

  /**
   * The Mime message holding the content.
   */
  MimeMessage mimeMessage;

  /**
   * Content encoding header.
   */
  String contentEncoding;

  /**
   * Identifier of the encryption algorithm identifier for content encryption.
   */
  AlgorithmID encryptionAlgorithm = AlgorithmID.des_EDE3_CBC;

  /**
   * The data handler which can be assigned to content when sending.
   */
  DataHandler dataHandler;

  /**
   * Length of the key. Only needed when using RC2, in which case it represents the effective key length.
   */
  int keySize = 0;


    /**
     * Writes the encrypted mime content to the output stream.
     *
     * @param out the stream to write data to.
     * @throws MessagingException if no DataHandler is available.
     * @throws IOException if there was a problem writing data to output stream.
     */
    public void writeTo(OutputStream out) throws MessagingException, IOException{

      InputStream contentInputStream = null;
      PipedOutputStream pOut = null;
      boolean smimeMailAttachment = false;

      //now that we have our data handler set, we have to convert it to an input stream

      if (dataHandler == null)
        throw new MessagingException("Cannot send message! No data handler available!");

      //set the SMimeContent
      String contentType = dataHandler.getContentType();

      if (contentType.startsWith("message")){
         Object o = dataHandler.getContent();
         if (o instanceof MimeMessage){
           //set the SMimeMailAttachment;
           mimeMessage = (MimeMessage)o;
           mimeMessage.saveChanges();
           smimeMailAttachment = true;
         }
      }

      if (!smimeMailAttachment) {
        //no message/rfc822 content - so create one. Use the mime mail attachment
        //which has been set by the data handler object
        mimeMessage = new MimeMessage ((Session) null);
        mimeMessage.setDataHandler (dataHandler);
        if ( contentTransferEncoding != null
            && !contentType.startsWith("message")
            && !contentType.startsWith("multipart")){

          //the data handler does not give us this parameter
          mimeMessage.setHeader("Content-Transfer-Encoding", contentTransferEncoding);
        }

        //if we are using signed parts, set their headers here

        if (signedContent != null && signedContent.opaque){

            signedContent.setHeaders (mimeMessage);

        }

        //since we have set our headers
        mimeMessage.saveChanges();
        mimeMessage.removeHeader( "Message-ID" );
        mimeMessage.removeHeader( "Mime-Version" );

      }

      pOut = new PipedOutputStream();
      contentInputStream = new PipedInputStream (pOut);
      new MessagePipe(mimeMessage, pOut).start();
      try{

        smimeEncrypted = new SMimeEncrypted (contentInputStream, encryptionAlgorithm, keySize);
        RecipientInfo recipientInfoArray[] = new RecipientInfo[recipientInfos.size()];
        recipientInfos.copyInto(recipientInfoArray);
        smimeEncrypted.setRecipientInfos(recipientInfoArray);
        smimeEncrypted.writeTo(out);

      }
      catch(Exception ex){
        throw new MessagingException (ex.toString());
      }
      finally{
        if (contentInputStream != null){
          contentInputStream.close();
        }
      }

    }

    /**
     * Sets the mime type of this <code>Multi Part</code> to
     * <code>text/plain</code> and adds the line of text to the content.
     *
     * @param content    The text to set as content.
     */
    public void setText( String content ) {

      setDataHandler ( new DataHandler (content, "text/plain") );

    }



  /**
   * Sets the smime-type to enveloped-data.
   */
  public void setSMimeType(  ) {
    contentTypeHeader.setParameter( "smime-type", "enveloped-data" );
  }

  /**
   * Sets the necessary headers, for an attachment file
   */

  public void setHeaders(Message part){

    try{
      part.setDisposition("attachment");
      part.setFileName( "smime.p7m");
      part.addHeader("Content-Transfer-Encoding", "base64");
    }
    catch(MessagingException ex){
      throw new InternalErrorException (ex);
    }

  }

  /**
   * Sets the used encryption algorithm identifier to a the given value.
   *
   * @param encryptionAlgorithm identifier of encryption algorithm used for content encryption
   * @param keySize the used key size
   */
  public void setEncryptionAlgorithm(AlgorithmID encryptionAlgorithm, int keySize ) {
    this.encryptionAlgorithm = encryptionAlgorithm;
    this.keySize = keySize;
  }

  /**
   * Assigns the mime part to be encoded and encrypted.
   * @param dataHandler The mime part to encode and encrypt
   */
  public void setDataHandler ( DataHandler dataHandler ){

    this.dataHandler = dataHandler;

  }
  /**
   * Sets the content transfer encoding header.
   * <p>
   * It is not used if the content represents a message or a multipart.
   * <p>
   * @param contentTransferEncoding the name of content transfer encoding.
   */
  public void setContentContentTransferEncoding(String contentTransferEncoding){

    this.contentTransferEncoding = contentTransferEncoding;
  }

  /**
   * Sets a <code>Multipart</code> object to be the content of this
   * <code>EncryptedContent</code>.
   *
   * @param content    The <code>Multipart</code> object.
   */
  public void setContent( Multipart content ) {
    setDataHandler ( new DataHandler (content, content.getContentType() ) );
  }

  /**
   * Sets some <code>Object</code> to be the content of this <code> EncryptedContent</code>.
   *
   * @param content    The <code>Object</code> to set as content.
   * @param mimeType   The Mime type of the object.
   */
  public void setContent ( Object content, String mimeType ) {
    setDataHandler( new DataHandler( content, mimeType ) );
    if (content instanceof SignedContent){

       //store the content object
       signedContent = (SignedContent)content;
      if (signedContent.opaque){
        contentEncoding="base64";
      } else {
        contentEncoding="";
      }
    }
  }


  /**
   * Gets the RecipientInfos of this EncryptedContent.
   *
   * @return the recipient infos
   */
  public RecipientInfo[] getRecipientInfos(  ) {

    if (smimeEncrypted != null){

       return smimeEncrypted.getRecipientInfos();

    } else {

      return ((RecipientInfo[] )Util.toArray( recipientInfos ));

    }

  }



  /**
   * Returns the index of the <code>RecipientInfo</code> belonging to the recipient
   * with the given certificate.
   *
   * @param  recipientCert the certificate of the recipient for which to get the corresponding <code>RecipientInfo</code>.
   * @return The index of the RecipientInfo of the the recipient identified by the given certificate or <code>-1</code> if the
   * recipient is not found.
   */
   public int getRecipientInfoIndex ( X509Certificate recipientCert ){
     if (smimeEncrypted != null){
        return smimeEncrypted.getRecipientInfoIndex (recipientCert );
     } else {
       return -1;
     }

   }

  /**
   * Returns an input stream from which to read the decoded content of this
   * mail message part.
   *
   * @return    An input stream from which to read the decoded content, or <code>null</code>
   *            if no data handler is available.
   * @exception MessagingException if the data handler can not be created
   * @exception IOException if an IO exception occurs.
   */
  public InputStream getInputStream(  )
    throws MessagingException, IOException
  {
    if (dataHandler == null){
      //we need to create the data handler
      getDataHandler();
    }

    if (dataHandler == null){
      return null;
    }

    return dataHandler.getInputStream();
  }

  /**
   * Gets the encryption algorithm identifier.
   *
   * @return The encryption algorithm identifier.
   */
  public AlgorithmID getEncryptionAlgorithm( ) {
    return encryptionAlgorithm;
  }

  /**
   * Returns the data handler of this content. If none is set, it is
   * created from the decrypted content, if available.
   *
   * @return   The data handler, or <code>null</code>.
   */
  public DataHandler getDataHandler()
  throws MessagingException {
    if (dataHandler == null && smimeEncrypted != null){
      InputStream in = smimeEncrypted.getInputStream();
      if (in != null) {
          //we create a message from this input stream
          mimeMessage = new MimeMessage( null, in);
          //and then we take the factory
          dataHandler = mimeMessage.getDataHandler();
      }
    }
    return dataHandler;
  }

  /**
   * Gets a string representation of the Mime content type with any parameters
   * that may have been set.
   *
   * @return   the MIME content Type.
   */
  public String getContentType() {

    return contentTypeHeader.toString();

  }

   /**
   * Returns an input stream from which to read the content of this
   * mail message part.
   *
   * @return    An input stream from which to read the content.
   * @exception IOException if no message is available or an IO exception occurs.
   */
  public InputStream getContentInputStream(  ) throws IOException
  {
    try {

      //make sure that mime message is loaded
      if (dataHandler == null){
        dataHandler = getDataHandler();
      }
      if (mimeMessage == null){
        throw new IOException ("No message to read!");
      }

      PipedOutputStream pOut = new PipedOutputStream();
      PipedInputStream pIn = new PipedInputStream(pOut);
      new MessagePipe(mimeMessage, pOut).start();

      return pIn;
    }
    catch(Exception ex){
     throw new IOException( ex.getMessage() );
    }
  }

  /**
   * Returns the objectified content of this Mime mail message part, as accessed from its
   * subordinate data handler.
   *
   * @return    The objectified content, or <code>null</code> if no data handler is available.
   * @exception MessagingException if the data handler can not be created
   * @exception IOException if an IO exception occurs.
   */
  public Object getContent(  )
    throws MessagingException, IOException
  {
    if (dataHandler == null){
      //load data handler
      getDataHandler();
    }

    if (dataHandler == null){
      //still no data handler exists
      return null;
    }

    return dataHandler.getContent();
  }

  /**
   * Decrypts the symmetric key using the given private key.
   *
   * @param decryptionKey the private key to be used for decryption
   * @param decryptionCert the certificate of the private key
   */
  public void decryptSymmetricKey(Key decryptionKey, X509Certificate decryptionCert)
  throws InvalidKeyException, SMimeException{
    if (smimeEncrypted == null){
      throw new SMimeException ("Cannot decrypt key; no EnvelopedData included" );
    }
    smimeEncrypted.decryptSymmetricKey ( decryptionKey, decryptionCert);
  }

   /**
   * Decrypts the symmetric key using the given private key.
   *
   * @param decryptionKey the private key to be used for decryption
   * @param identifier the key identifier of the recipient
   */
  public void decryptSymmetricKey(Key decryptionKey, KeyIdentifier identifier)
  throws InvalidKeyException, SMimeException{
    if (smimeEncrypted == null){
      throw new SMimeException ( "Cannot decrypt key; no EnvelopedData included" );
    }

    smimeEncrypted.decryptSymmetricKey ( decryptionKey, identifier);
  }

  /**
   * Decrypts the symmetric key using the given private key.
   *
   * @param decryptionKey the private key to be used for decryption
   * @param recipientIndex the index of the recipient info
   */
  public void decryptSymmetricKey(Key decryptionKey, int recipientIndex)
  throws InvalidKeyException, SMimeException{
    if (smimeEncrypted == null){
      throw new SMimeException ( "Cannot decrypt key; no EnvelopedData included" );
    }

    smimeEncrypted.decryptSymmetricKey ( decryptionKey, recipientIndex);
  }

  /**
    * Adds a recipient to the <code>KeyAgreeRecipientInfo</code> that is created by this
    * <code>EncryptedContent</code>. Useful if the content should be encrypted
    * for multiple recipients.
    *
    * @param recipientCert certificate of the recipient.
    * @param keyEncryptionAlgorithm The keyEncryptionAlgorithm identifier
    * @param keyWrapAlgorithm the algorithm identifier for the key wrap algorithm.
    * @param keyWrapKeySize the used keysize for the key-wrap algorithm.
    * @return the originator key pair, or <code>null</code>
    * @exception SMimeException when the recipient can not be added
    */
   public KeyPair addRecipient( X509Certificate recipientCert,
                                AlgorithmID keyEncryptionAlgorithm,
                                AlgorithmID keyWrapAlgorithm,
                                int keyWrapKeySize)
   throws SMimeException {

      KeyPair originatorKeyPair = null;
      //first we try to add the recipient to an existing KeyAgreeRecipientInfo
      //with the same algorithms; if none is found, we create a new recipient info

     KeyAgreeRecipientInfo kaRecipientInfo = null;

     for (Enumeration i = recipientInfos.elements(); i.hasMoreElements(); ) {
         RecipientInfo recipientInfo = (RecipientInfo)i.nextElement();

         if (recipientInfo.getRecipientInfoType() == RecipientInfo.KEY_AGREE_RECIPIENT_INFO)
         {

             try{
               kaRecipientInfo = (KeyAgreeRecipientInfo)recipientInfo;

               //if a new recipient has been added which has a different key encryption
               //algorithm id then we do not assign it in the same recipient info
               if ( kaRecipientInfo.getKeyEncryptionAlgorithm()
                    .equals ( keyEncryptionAlgorithm )  &&
                    kaRecipientInfo.getKeyWrapAlgorithm()
                    .equals( keyWrapAlgorithm )
                  )
               {
                 originatorKeyPair = kaRecipientInfo.addRecipient(recipientCert, 0);
               }
             }
             catch(Exception ex){
               //ignore!
             }
         }
      }

      if (originatorKeyPair == null){

        //we have to construct a new recipient info
        kaRecipientInfo = new KeyAgreeRecipientInfo(
            keyEncryptionAlgorithm,
            keyWrapAlgorithm,
            keyWrapKeySize
            );
        try {
          originatorKeyPair = kaRecipientInfo.addRecipient(recipientCert, 0);

        } catch (X509ExtensionException ex){
          //ignored
        } catch (InvalidKeyException ex){

           throw new SMimeException( "Cannot add recipient: " + ex.getMessage() );
        }

        // put to recipient info vector
        recipientInfos.addElement( kaRecipientInfo );
      }

      return originatorKeyPair;

    }

  /**
   * Adds a recipient <code>KeyTransRecipientInfo</code> that is created by this
   * <code>EncryptedContent</code>. Useful if the content should be encrypted
   * for multiple recipients.
   *
   * @param recipientCert certificate of the recipient.
   * @param keyEncryptionAlgorithm  The keyEncryptionAlgorithm identifier
   *
   */
  public void addRecipient( X509Certificate recipientCert,
      AlgorithmID keyEncryptionAlgorithm) {

    RecipientInfo ri = new KeyTransRecipientInfo(
        recipientCert, keyEncryptionAlgorithm );
    recipientInfos.addElement( ri );
  }


  /**
    * Adds a prepared RecipientInfo object to this messages RecipientInfos.
    *
    * @param recipientInfo recipient Info to be added to this SMimeMessage
    */
  public void addRecipient(RecipientInfo recipientInfo){

    recipientInfos.addElement(recipientInfo);

  }


  /**
   * Creates encrypted content from a data source.
   *
   * @param source data source with encrypted content
   * @exception IOException if an i/o error occurs
   */
  public EncryptedContent (DataSource source)
  throws IOException
  {
    this();
    smimeEncrypted = new SMimeEncrypted(source.getInputStream());
    this.encryptionAlgorithm = smimeEncrypted.getEncryptionAlgorithm();
  }

  /**
   * Creates encrypted content from an existing SignedContent object
   *
   * @param signedContent the signed content to encrypt
   */
  public EncryptedContent (SignedContent signedContent){

    this();
    //we are able to determine the content type

    //specify the encoding
    setContent(signedContent, signedContent.getContentType());

  }


  /**
   * Constructs a <code>EncryptedContent instance</code>
   */
  public EncryptedContent( ) {

    recipientInfos = new Vector();

    contentTypeHeader = new ContentType("application", SMimeParameters.PKCS7_MIME_SUBTYPE, null);
    contentTypeHeader.setParameter("name", "smime.p7m");

  }

}
