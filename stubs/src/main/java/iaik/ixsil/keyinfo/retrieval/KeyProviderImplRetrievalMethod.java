// Stand-in for IAIK's iaik.ixsil.keyinfo.retrieval.KeyProviderImplRetrievalMethod: the ds:RetrievalMethod key
// provider; follows each RetrievalMethod to a ds:X509Data or a raw certificate and hands it to KeyProviderImplX509Data.
package iaik.ixsil.keyinfo.retrieval;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.keyinfo.KeyProviderInterface;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.keyinfo.x509.X509TrustManagerInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;

import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KeyProviderImplRetrievalMethod implements KeyProviderInterface {
  protected List retrievalMethods_ = new ArrayList();
  protected X509TrustManagerInterface trustManager_;

  public int getRetrievalMethodNumber() {
    return retrievalMethods_.size();
  }

  public RetrievalMethod getRetrievalMethodAt(int position) {
    return (RetrievalMethod) retrievalMethods_.get(position);
  }

  public void insertRetrievalMethodAt(RetrievalMethod retrievalMethod, int position) {
    retrievalMethods_.add(position, retrievalMethod);
  }

  public void removeRetrievalMethodAt(int position) {
    retrievalMethods_.remove(position);
  }

  public void setTrustManager(X509TrustManagerInterface trustManager) {
    trustManager_ = trustManager;
  }

  /** The key of the first RetrievalMethod that leads to a trusted certificate. */
  public Key getVerifierKey() throws KeyProviderException {
    Exception failure = null;
    for (int i = 0; i < retrievalMethods_.size(); i++) {
      try {
        RetrievalMethod retrievalMethod = getRetrievalMethodAt(i);
        java.lang.Object data = retrievalMethod.retrieve();
        KeyProviderImplX509Data x509Provider = new KeyProviderImplX509Data();
        x509Provider.setTrustManager(trustManager_);
        if (IXSILConstants.REFERENCETYPE_ATTR_VALUE_RAWX509CERTIFICATE_.equals(retrievalMethod.getType())) {
          X509Data x509Data = new X509Data();
          x509Data.insertHintAt(new iaik.x509.X509Certificate(((InputStream) data).readAllBytes()), 0);
          x509Provider.insertX509DataAt(x509Data, 0);
        } else {
          x509Provider.setKeyInfoSubelements(new Element[] {firstElement(data)});
        }
        return x509Provider.getVerifierKey();
      } catch (Exception e) {
        failure = e;
      }
    }
    throw new KeyProviderException("KeyProvider.25", failure);
  }

  /** The retrieved ds:X509Data element. */
  protected static Element firstElement(java.lang.Object data) throws Exception {
    if (data instanceof InputStream) {
      return DOMUtils.createDocumentFromXMLInstance((InputStream) data, null, 1, null, null).getDocumentElement();
    }
    NodeList nodes = (NodeList) data;
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element) {
        return (Element) nodes.item(i);
      }
    }
    throw new KeyProviderException("KeyProvider.26");
  }

  public Element[] getKeyInfoSubelements() {
    Element[] elems = new Element[retrievalMethods_.size()];
    for (int i = 0; i < elems.length; i++) {
      elems[i] = getRetrievalMethodAt(i).toElement();
    }
    return elems;
  }

  /** Resolves with the default resolvers; callers may replace the RetrievalMethods with their own parameters. */
  public void setKeyInfoSubelements(Element[] keyInfoSubelements) throws KeyProviderException {
    try {
      for (int i = 0; i < keyInfoSubelements.length; i++) {
        retrievalMethods_.add(new RetrievalMethod(keyInfoSubelements[i],
            new URIResolverParameters(new URI(IXSILConstants.DUMMY_ABSURI_))));
      }
    } catch (Exception e) {
      throw new KeyProviderException("KeyProvider.27", e);
    }
  }
}
