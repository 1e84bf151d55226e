package at.obviTor.secsign.responder;

import iaik.security.ssl.ClientTrustDecider;
import iaik.security.ssl.SSLCertificate;

import java.security.Principal;
import java.security.PrivateKey;

/**
 * Diese Klasse ist ein TrustDecider, der jedes Zertifikat
 * des Gegenübers annimmt und vermerkt, ob ein Handshake
 * stattgefunden hat.
 **/

class ObviTorTrustDecider implements ClientTrustDecider
{
  private boolean bHandshake = false;

// Methods ------------------------------------------------------------------------------------------------------------  

  /**
  *Konstruktor
  **/
  public ObviTorTrustDecider()
  {
  }

  /**
  * Wird beim Client-Handshake (mit jedem Server) aufgerufen
  * und nimmt das CP an, aber setzt das boolean-Flag damit
  * der Aufrufende erkennen kann, ob verbunden wurde.
  **/

  public boolean isTrustedPeer(SSLCertificate cert)
  {
    bHandshake = true;
    return true;
  }

  /**
  * Liefert leeres Certificate zurück
  **/

  public SSLCertificate getCertificate(byte[] certificateTypes, Principal[] certificateAuthorities, String keyExchangeAlgorithm)
  {
    return null;
  }

  /**
  * Liefert leeren Key zurück
  **/

  public PrivateKey getPrivateKey()
  {
    return null;
  }

  /**
  * Liefert den Status, ob Handshake stattgefunden hat.
  * Variable wird in der Methode isTrustedPeer gesetzt.
  **/

  public boolean getHandshake()
  {
    return bHandshake;
  }  
}
