/*
 * Holds a URL together with a certificate chain split into its first certificate and the remaining
 * certificates; both constructors and setCertificateChain fill the same fields, and the getters
 * hand back those field values.
 */
package at.obviTor.secsign.responder;

import java.security.cert.X509Certificate;

/**
 * Container für alle Zertifikate und URL
 **/
public class HTTPSContext
{
  private X509Certificate sslCert;
  private X509Certificate[] sslCACerts;
  private String sURL;


  public HTTPSContext(X509Certificate[] chain, String sURL)
  {
    this.sURL = sURL;
    // A chain of three gives chain[0] as sslCert and chain[1..2] as a two-element CA array; a
    // chain of one gives an empty CA array, and an empty chain leaves both fields as they were.
    if (chain.length > 0)
    {
      sslCert = chain[0];
      sslCACerts = new X509Certificate[chain.length -1];
      System.arraycopy(chain,1,sslCACerts,0,chain.length -1);
    }
  }

  public HTTPSContext()
  {   
  }

  public void setURL(String sURL)
  {
    this.sURL = sURL;
  }

  public void setCertificateChain(X509Certificate[] chain)
  {
    if (chain.length > 0)
    {
      sslCert = chain[0];
      sslCACerts = new X509Certificate[chain.length -1];
      System.arraycopy(chain,1,sslCACerts,0,chain.length -1);
    }
  }

  public X509Certificate getSSLCertificate()
  {
    return sslCert;
  }
  
  public X509Certificate[] getSSLCACertificates()
  {
   return sslCACerts;
  }
  
  public String getURL()
  {
    return sURL;
  }
  
}
