package at.obviTor.secsign.responder;

import java.util.Hashtable;

/**
 * Diese Klasse verwaltet HTTP-Sessions.
 **/

public class MySessionManager
{
  private Hashtable htSSLSessions = new Hashtable();
  
  // Constructor
  public MySessionManager()
  {
  }    
  
  /**
  * liefert SSLSession für URL
  **/

  public MySSLSession getSSLSession(String sURL)
  {
    return (MySSLSession)htSSLSessions.get(sURL);    
  }

  /**
  * speichert SSLSession für URL
  **/

  public void setSSLSession(String sURL, MySSLSession sess)
  {
    htSSLSessions.put(sURL, sess);  
  }

  /**
  * löscht SSLSession für URL
  **/

  public void removeSSLSession(String sURL)
  {
    htSSLSessions.remove(sURL);
  }
}
