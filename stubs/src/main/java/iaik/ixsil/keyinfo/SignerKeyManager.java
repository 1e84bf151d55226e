// Stand-in for IAIK's iaik.ixsil.keyinfo.SignerKeyManager: supplies the ds:KeyInfo of a signature (KeyManagerImpl).
package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyManagerException;

import org.w3c.dom.Element;

public interface SignerKeyManager {
  Element getKeyInfo() throws KeyManagerException;

  String getId();
}
