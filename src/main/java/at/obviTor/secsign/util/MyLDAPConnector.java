package at.obviTor.secsign.util;

import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;

/**
 * Die Klasse MyLDAPConnector fuehrt in einem eigenen Thread die Abfragen auf den LDAP-Server
 * aus.
 */

class MyLDAPConnector implements Runnable
{
  // Umgebung fuer LDAP-Server Verbindung
  private Properties env;
  
  // Verbindung zum LDAP Server
  private DirContext ctx;
  
  // Knotenauswahl
  private String sLdapNode;
  
  // Fehler, falls Verbindung fehlschlaegt
  private String sMessage;
  
  // Attribute des Knotes
  private Attributes res;
  
  // Suchstring
  private String sSearchString;
  
  // Suchparameter
  private SearchControls ctls;
  
  // Suchantwort vom LDAP-Server
  private NamingEnumeration answer;
  
  // Thread
  private Thread mainTh;
  
  // Fertig - Anzeiger
  private volatile boolean bFinished;
  
  /**
   * MyLDAPConnector.
   * Konstruktor, nimmt die Parameter zur Verbindung als Argumente entgegen.
   */
  public MyLDAPConnector( Properties env, Thread hwThread ) 
  { 
    // env is kept by reference and read only when run() opens the connection.
    this.env      = env;       // Hashmap mit Verbindungsinfos
    ctx           = null;
    res           = null;      // keine Attribute am Anfang vorhanden
    answer        = null;
    mainTh        = hwThread;  // Handle auf Hauptthread
    bFinished     = false;
  }
  
  /**
   * setLDAPNode.
   * Setzen des abzufragenden LDAP-Knotens, dieser wird von der Klasse nicht interpretiert.
   */
  public void setLDAPNode( String sLdapNode )
  {
    this.sLdapNode = sLdapNode;
  }
  
  /**
   * setSearchString.
   * @param sSearchString String
   * @param ctls SearchControls
   */
  public void setSearchString( String sSearchString, SearchControls ctls )
  {
    this.sSearchString  = sSearchString;
    this.ctls           = ctls;
  }
  
  /**
   * Run.
   * Main-Methode, zuerst wird die Verbindung zum LDAP-Server hergestellt und 
   * anschliessend die Attribut-Abfrage fuer den LDAP-Eintrag erfolgen.
   */
  public void run()
  {
    // Connect, lookup and search share one try. If an earlier step fails, the later ones are
    // skipped and only the first exception's message is kept.
    try {
      // Veranlasse Verbindung zum LDAP Server
      ctx = new InitialDirContext(env);  
      
      // LDAP-Knoten abfragen
      if( sLdapNode != null ) {
        // The lookup runs only if setLDAPNode was called before the thread started, and the search
        // only if setSearchString was. Both may run in one pass.
        res = ctx.getAttributes( sLdapNode );
      }
      
      // LDAP Server durchsuchen
      if( sSearchString != null )
        answer = ctx.search("", sSearchString, ctls);
      
    } catch( Exception ex ) {
      sMessage = ex.getMessage();
    }
    finally {
      try {
        // The flag is set in finally, so it becomes true after success and after failure alike.
        // Pollers must check isError afterwards to tell the two apart.
        bFinished = true;
        
        // ctx stays null when InitialDirContext threw, so close is only tried on an opened
        // connection. Exceptions from close are swallowed and never reach sMessage.
        if( ctx != null)
          ctx.close();
        
        // Thread wird beendet 
      } 
      catch( Exception ex ) {}
    }
  }
  
  /**
   * getNodeAttributes.
   * Holt die Attribute des Eintrages ab
   * @return Attributes
   */
  public Attributes getNodeAttributes()
  {
    return res;
  }
  
  /**
   * getSearchAnswer.
   * Fuer abgefragten Suchstring die Antwort vom LDAP-Server
   * @return NamingEnumeration
   */
  public NamingEnumeration getSearchAnswer()
  {
    return answer;
  }
  
  /**
   * getMessage.
   * Liefert den Fehlertext der aufgetreten ist
   * @return String
   */
  public String getMessage()
  {
    // Returns an empty string rather than null when no error was recorded.
    if( sMessage != null )
    	return sMessage;
    		
    return "";
  }
  
  /**
   * isError.
   * Ist ein Fehler aufgetreten.
   * @return boolean
   */
  public boolean isError()
  {
    return ( sMessage != null );
  }
  
  /**
   * isFinished.
   * Ist der Thread fertig.
   * @return boolean
   */
  public boolean isFinished()
  {
    return bFinished;
  }
}
