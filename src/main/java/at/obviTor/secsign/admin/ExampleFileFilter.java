/*
 * Accepts directories, and files whose last extension in lower case was registered through
 * addExtension. getDescription returns null until setDescription is called.
 */
package at.obviTor.secsign.admin;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Dateifilter für den JFileChooser: zeigt Verzeichnisse und Dateien mit einer der angegebenen
 * Endungen
 */
class ExampleFileFilter extends FileFilter
{
  private Vector vExtensions = new Vector();
  private String sDescription;

  public void addExtension(String sExtension)
  {
    vExtensions.addElement(sExtension.toLowerCase());
  }

  public void setDescription(String sDescription)
  {
    this.sDescription = sDescription;
  }

  public boolean accept(File f)
  {
    String sName = f.getName();
    int i = sName.lastIndexOf('.');
    // A dot at index 0 is rejected, so '.pdf' fails while 'a.PDF' matches 'pdf'.
    return f.isDirectory() || (i > 0 && vExtensions.contains(sName.substring(i + 1).toLowerCase()));
  }

  public String getDescription()
  {
    return sDescription;
  }
}
