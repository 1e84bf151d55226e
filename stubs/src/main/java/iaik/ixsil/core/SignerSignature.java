// Stand-in for IAIK's iaik.ixsil.core.SignerSignature: the signing view of a ds:Signature (implemented by Signature).
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.SignerKeyManager;

import org.w3c.dom.Element;

public interface SignerSignature {
  void setId(String id);

  SignerSignedInfo getSignerSignedInfo();

  void setKeyManager(SignerKeyManager keyManager) throws SignatureException;

  Object createObject(String contentForObject);

  Object createObject(Element contentForObject);

  Object createObject(SignerManifest contentForObject);

  Object addObject(Object object);

  void sign() throws SignatureException;

  Element getSignatureDOMElement();
}
