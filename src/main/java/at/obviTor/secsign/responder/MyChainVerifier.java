package at.obviTor.secsign.responder;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * Diese Klasse braucht man, um CP zu sortieren, wenn
 * der Server eins unsortiert sendet.
 **/

class MyChainVerifier extends ChainVerifier
{
 private ChainVerifier defaultVerifier;

 // set the default verifier that checks the chain
 public void setDefaultVerifier(ChainVerifier chv)
 {
  defaultVerifier = chv;
 }

 public boolean verifyClient(X509Certificate[] chain, SSLTransport h)
 {
  return true;
 }

 public boolean verifyChain(X509Certificate[] chain, SSLTransport h)
 {
  String sSubjectDN = null;
  String sIssuerDN = null;
  boolean bNotNull = true;
  Vector certificates = new Vector();
  X509Certificate rootCertificate = null;
  X509Certificate[] orderedChain;
  int rootPos = 0;

  //sort certificate chain, if not already sorted
  //search for self signed certificate
  for (int j=0;j < chain.length; j++)
  {
    X509Certificate currentCert = chain[j];
    String sSubject = currentCert.getSubjectDN().toString();
    String sIssuer  = currentCert.getIssuerDN().toString();
    if(sSubject.equals(sIssuer))
    {
      rootCertificate = chain[j];
      certificates.addElement(rootCertificate);
      rootPos = j;
      break;
    }        
   }
  //if self signed is found: search for the chain
  if(rootCertificate != null)
  {
   while(bNotNull)
   {
    bNotNull = false;
    sSubjectDN = rootCertificate.getSubjectDN().toString();
    for (int j = 0; j < chain.length; j++) 
    {
     if(j != rootPos)
     {  
      X509Certificate currentCert = chain[j];
      sIssuerDN = currentCert.getIssuerDN().toString();

      if(sSubjectDN.equals(sIssuerDN))
      {
       certificates.addElement(currentCert);
       rootCertificate = currentCert;
       bNotNull = true;
       // recheck certificate;
       break;
      }
     }
    }
  }
  int pos = 0;
  orderedChain = new X509Certificate[certificates.size()]; 
  for (int j=certificates.size()-1; j>=0; j--)
   orderedChain[pos++] = (X509Certificate)certificates.elementAt(j);
  }
  else
   //root not found, chain can not be sorted, at least not here
   orderedChain = chain;

  //check ordered chain
  return defaultVerifier.verifyChain(orderedChain, h);
 }

 public boolean verifyCertificate(X509Certificate subjectCert, X509Certificate caCert) throws Exception
 {
  return true; // this verifier decides this in the verifyChain
 }
}
