/*
 * Pairs a URL with a date; the URL is fixed at construction while setDate replaces the date, and
 * MySessionManager keeps these objects keyed by URL.
 */
package at.obviTor.secsign.responder;

import java.util.Date;

/**
 * Diese Klasse realisiert eine HTTP-Session.
 **/

public class MySSLSession
{
  private Date date;
  private String sURL;

  //Constructor
  public MySSLSession(String sURL, Date date)
  {
    this.sURL = sURL;
    this.date = date;    
  }
    
  public String getURL()
  {
    return sURL;
  }
  
  public Date getDate()
  {
    return date;
  }
  
  public void setDate(Date date)
  {
    this.date = date;
  }
}
