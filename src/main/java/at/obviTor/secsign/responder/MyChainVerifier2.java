package at.obviTor.secsign.responder;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.security.cert.X509Certificate;

/**
 * Diese Klasse dient zum Debuggen von CP. Die Kette wird
 * ausgegeben und unsortiert an den Default-Verifier
 * weitergegeben.
 **/

class MyChainVerifier2 extends ChainVerifier
{
 private ChainVerifier defaultVerifier;

 /**
 * need default verifier
 **/
 public void setDefaultVerifier(ChainVerifier chv)
 {
  defaultVerifier = chv;
 }

 /**
 * immer "ok"
 **/
 public boolean verifyClient(X509Certificate[] chain, SSLTransport h)
 {
  return true;
 }

 /**
 * wirft komplette Chain auf System.out, sortiert nicht(!)
 * und liefert danach das default verify zurück
 **/
 public boolean verifyChain(X509Certificate[] chain, SSLTransport h)
 {
  System.out.println("verifyChain-start");
  for(int i=0; i< chain.length;i++)
  {
    System.out.println("\n\nserial:"+chain[i].getSerialNumber().toString());
    System.out.println("subjectDN:"+chain[i].getSubjectDN().toString());
    System.out.println("issuerDN:"+chain[i].getIssuerDN().toString());
  }
  
  System.out.println("defaultVerifier-start");
  return defaultVerifier.verifyChain(chain, h);
 }

 /**
 * prüft aber nichts
 **/

 public boolean verifyCertificate(X509Certificate subjectCert, X509Certificate caCert) throws Exception
 {
   return true; // this verifier decides this in the verifyChain
 }
}
