/*
 * Loads settings from config/obviTor.cnf under the install directory into a single lazily created
 * instance, creating an empty file when none exists. Fields start with built-in defaults, which
 * only keys present in the file override. Setters change memory alone; save rereads the file,
 * overwrites the nine managed keys with the current values and writes everything back. Booleans
 * are stored as "1" or "0" in both directions.
 */
package at.obviTor.secsign.responder;

import at.obviTor.util.jni.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Diese Klasse realisiert den Zugriff auf die Konfigurationsdaten
 **/

public class ObviTorConf
{
  /**
   * Set on the first successful getInstance call; if the constructor throws, it stays null and the
   * next call tries again.
   */
  private static ObviTorConf obviTorConf = null;

  /**
   * Install directory from Application, used to build the config file path in both the constructor
   * and save.
   */
  private String sPath;
  
  /**
   * Defaults kept whenever the matching key is absent from the file.
   */
  private  int PDF_ICON_POS_X = 20;
  private  int PDF_ICON_POS_Y = 30;
  private  int PDF_ICON_POS_WIDTH = 50;
  private  int PDF_ICON_POS_HEIGHT = 20;
  private  boolean PDF_ICON_VISIBLE = false;
  private  String PDF_ICON_PATH = "";
  private  String SIG_SUFFIX = "_sig";
  private  String LICENCE_CODE = "";
  private  boolean HASH_SHA1 = false;

 

// METHODS ------------------------------------------------------------------------------------------------------------

  public static ObviTorConf getInstance() throws IOException
  {
    // The constructor is private, so every getter call in save reads this same instance.
    if (obviTorConf == null) obviTorConf = new ObviTorConf();  
    return obviTorConf;
  }
    
  private ObviTorConf() throws IOException
  {
    Application a = new Application();
    sPath = a.getInstallDir();
    
    // check if file exists
    
    File f = new File(sPath+"/config/obviTor.cnf");
    
    // The result of createNewFile is ignored; an empty file loads no keys, so all defaults stay.
    if( ! f.exists())
      if (f.createNewFile()){};
    
    FileInputStream fis = new FileInputStream(sPath+"/config/obviTor.cnf");
    try
    {
    
    Properties props = new Properties();
    props.load(fis);
    
    // set member variables
    
    if (props.getProperty("PDF_ICON_POS_X") != null)
      this.PDF_ICON_POS_X = Integer.parseInt(props.getProperty("PDF_ICON_POS_X"));
    
    // Integer.parseInt throws NumberFormatException for a value such as "abc", which aborts
    // construction; the finally block still closes the stream. The height and width fields are
    // read from the keys PDF_ICON_HEIGHT and PDF_ICON_WIDTH, not from keys named after the fields.
    if (props.getProperty("PDF_ICON_POS_Y") != null)
      this.PDF_ICON_POS_Y = Integer.parseInt(props.getProperty("PDF_ICON_POS_Y"));
    
    if (props.getProperty("PDF_ICON_HEIGHT") != null)
      this.PDF_ICON_POS_HEIGHT = Integer.parseInt(props.getProperty("PDF_ICON_HEIGHT"));
    
    if (props.getProperty("PDF_ICON_WIDTH") != null)
      this.PDF_ICON_POS_WIDTH = Integer.parseInt(props.getProperty("PDF_ICON_WIDTH"));
    
    if (props.getProperty("PDF_ICON_VISIBLE") != null)
    { 
      // Only the exact value "1" means true; "true" or "yes" gives false.
      if(props.getProperty("PDF_ICON_VISIBLE").equals("1"))
        this.PDF_ICON_VISIBLE = true;
      else
        this.PDF_ICON_VISIBLE = false;
    }
    
    if (props.getProperty("PDF_ICON_PATH") != null) 
      this.PDF_ICON_PATH = props.getProperty("PDF_ICON_PATH");
    
    if (props.getProperty("LICENCE_CODE") != null) 
      this.LICENCE_CODE = props.getProperty("LICENCE_CODE");
    
    if (props.getProperty("SIG_SUFFIX") != null) 
      this.SIG_SUFFIX = props.getProperty("SIG_SUFFIX");

    if (props.getProperty("HASH_SHA1") != null)
    {
      if (props.getProperty("HASH_SHA1").equals("1"))
        this.HASH_SHA1 = true;
      else
        this.HASH_SHA1 = false;
    }

    }
    finally
    {
      fis.close();
    }
  }

  public void save() throws IOException
  { // reload properties
    // Rereading the file first keeps any keys not handled by this class when the file is
    // rewritten.
    FileInputStream fis = new FileInputStream(sPath+"/config/obviTor.cnf");
    Properties props = new Properties();
    props.load(fis);
    fis.close();
    
    props.setProperty("PDF_ICON_POS_X",obviTorConf.getPDFPosX()+"");
    props.setProperty("PDF_ICON_POS_Y",obviTorConf.getPDFPosY()+"");
    props.setProperty("PDF_ICON_HEIGHT",obviTorConf.getPDFIconHeight()+"");
    props.setProperty("PDF_ICON_WIDTH",obviTorConf.getPDFIconWidth()+"");
    // Written through the string getters, so the file gets "1" or "0", which the constructor
    // parses back.
    props.setProperty("PDF_ICON_VISIBLE",obviTorConf.getPDFIconVisible()+"");
    props.setProperty("PDF_ICON_PATH",obviTorConf.getPDFIconPath()+"");
    props.setProperty("LICENCE_CODE",obviTorConf.getLicenceCode()+"");
    props.setProperty("SIG_SUFFIX",obviTorConf.getSigSuffix()+"");
    props.setProperty("HASH_SHA1",obviTorConf.getHashSHA1()+"");
    
    // write properties to file
    
    FileOutputStream fos = new FileOutputStream(sPath+"/config/obviTor.cnf");
    try
    {
      // Replaces the whole file with the merged properties; no header comment is passed.
      props.store(fos,null);
    }
    finally
    {
      fos.close();
    }
  }

  //getter and setter methods
    
  public  int getPDFPosX()
  {
    return PDF_ICON_POS_X;
  }
  
  public void setPDFPosX(int i)
  {
    PDF_ICON_POS_X = i;
  }
  
  public  int getPDFPosY()
  {
    return PDF_ICON_POS_Y;
  }
  
  public void setPDFPosY(int i)
  {
    PDF_ICON_POS_Y = i;
  }
  
  public int getPDFIconHeight()
  {
    return PDF_ICON_POS_HEIGHT;
  }
  
  public void setPDFIconHeight(int i)
  {
    PDF_ICON_POS_HEIGHT = i;
  }
  
  public int getPDFIconWidth()
  {
    return PDF_ICON_POS_WIDTH;
  }
  
  public void setPDFIconWidth(int i)
  {
    PDF_ICON_POS_WIDTH = i;
  }
    
  public  String getPDFIconPath()
  {
    return PDF_ICON_PATH;  
  }

 
  public  void setPDFIconPath(String s)
  {
    PDF_ICON_PATH = s;  
  }
  
  public boolean isPDFIconVisible()
  {
    return PDF_ICON_VISIBLE;
  }

  /**
   * String form used by save; isPDFIconVisible gives the boolean form.
   */
  public  String getPDFIconVisible()
  {
    if(this.PDF_ICON_VISIBLE == true)
      return "1";
    else
      return "0";
  }
  
  public String getHashSHA1()
  {
    if(this.HASH_SHA1 == true)
      return "1";
    else
      return "0";
  }
  
  /**
   * "1" sets true and any other string sets false; a null argument throws NullPointerException
   * from equals.
   */
  public void setPDFIconVisible(String b)
  {
    if(b.equals("1"))
      this.PDF_ICON_VISIBLE = true;
    else
      this.PDF_ICON_VISIBLE = false;
  }

  public void setPDFIconVisible(boolean b)
  {
    this.PDF_ICON_VISIBLE = b;
  }
  
  public void setHashSHA1(boolean b)
  {
    this.HASH_SHA1 = b;
  }
  
  public String getLicenceCode()
  {
    return this.LICENCE_CODE;
  }

  public void setLicenceCode(String s)
  {
    this.LICENCE_CODE = s;
  }

  
  public String getSigSuffix()
  {
    return this.SIG_SUFFIX;
  }

  public void setSigSuffix(String s)
  {
    this.SIG_SUFFIX = s;
  }

  

}
