// Stand-in for IAIK's iaik.ixsil.keyinfo.KeyProviderInterface: a provider for one kind of ds:KeyInfo child.
package iaik.ixsil.keyinfo;

import iaik.ixsil.exceptions.KeyProviderException;

import java.security.Key;

import org.w3c.dom.Element;

public interface KeyProviderInterface {
  Key getVerifierKey() throws KeyProviderException;

  Element[] getKeyInfoSubelements() throws KeyProviderException;

  void setKeyInfoSubelements(Element[] keyInfoSubelements) throws KeyProviderException;
}
