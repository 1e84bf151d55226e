package at.obviTor.secsign.responder;

import at.obviTor.secsign.request.ScriptContext;

import java.util.Hashtable;

/**
 * Diese Klasse dient zur globalen Verwaltung von Objekten
 **/

public class GlobalContext
{

  private WebClient parentWindow;
  private static GlobalContext pwHolder=null;
  private MySessionManager sessionManager;
  private ScriptContext sContext;
  private Hashtable htSSLSessions;


// METHODEN -----------------------------------------------------------------------------------------------------------

  /**
  * Konstruktor
  **/
  private GlobalContext()
  {
    sessionManager = new MySessionManager();
  }

  /**
  * erzeugt Objekt der Klasse (Singleton)
  **/
  
  public static GlobalContext getInstance()
  {
    if (pwHolder==null) pwHolder = new GlobalContext();
    return pwHolder;
  }

  /**
  * zum Zurückliefern des ParentWindows
  * @return ParentWindow
  **/
  
  public WebClient getParentWindow()
  {
    return parentWindow;
  }

  /**
  * speichert ParentWindow
  * @param parentWindow ParentWindow
  **/
    
  public void setParentWindow(WebClient parentWindow)
  {
    this.parentWindow = parentWindow;
  }

  /**
  * speichert Skript-Context
  * @param sContext Skript-Context
  **/
    
  public void setScriptContext(final ScriptContext sContext)
  {
    this.sContext = sContext;
  }

  /**
  * liefert Skript-Context
  **/
    
  public ScriptContext getScriptContext()
  {
    return this.sContext;
  }

  /**
  * liefert Session-Manager
  **/
    
  public MySessionManager getSessionManager()
  {
    return sessionManager;
  }

}
