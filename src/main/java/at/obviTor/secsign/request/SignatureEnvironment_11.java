/*
 * Wraps a SignatureEnvironment element in a DataObject_10 built at construction and forwards every
 * query to it, so reference, document, byte content and resolver all come from that one object.
 * Any exception raised by DataObject_10 while the element is being parsed propagates out of the
 * constructor.
 */
package at.obviTor.secsign.request;

import at.obviTor.exceptions.SigClientException;
import at.obviTor.util.Log;

import iaik.ixsil.util.ExternalReferenceResolverInterface;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**********************************************************
  Will perform processing a SignatureEnvironment element.
 **********************************************************/
public class SignatureEnvironment_11
{
  private DataObject_10 dataObject = null;
  private Log             log = Log.getInstance();
  
  private String sReference;

  public SignatureEnvironment_11(Element signatureEnvironment)
                                 throws Exception
  {
    log.write("class SignatureEnvironment_11: constructor: start",2);
    dataObject = new DataObject_10(signatureEnvironment);
    log.write("class SignatureEnvironment_11: constructor: end",2);
  }
  
  public String getReference()
  {
    log.write("class SignatureEnvironment_11: getReference:",2);
    return dataObject.getReference();
  }
  
  public Document createDocument() throws SigClientException
  {
    log.write("class SignatureEnvironment_11: createDocument:",2);
    return dataObject.createDocument();
  }
  
  public byte[] getByteContent() throws SigClientException
  {
    log.write("class SignatureEnvironment_11: getByteContent:",2);
    return dataObject.getByteContent();
  }
  
  /**
   * SignatureInfo_11 calls this with a RefResolver_11 built over itself once its supplements are
   * parsed. Any resolution done by the wrapped data object therefore goes through that resolver.
   */
  public void setRefResolver(ExternalReferenceResolverInterface refResolver)
  {
    log.write("class SignatureEnvironment_11: setRefResolver:",2);
    dataObject.setRefResolver(refResolver);
  }
}
