package at.obviTor.secsign.util;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Die Klasse MySelectionListener steuert das zur Tabelle synchrone 
 * Aktualisieren des Textfensters.
 * Der Text des selektierten Datensatzes wird im Textfenster dargestellt. In der Spalte
 * 2 ist der Text zu finden und von dort wird auch der Inhalt fuer die Textanzeige
 * genommen.
 */

class MySelectionListener implements ListSelectionListener
{
  private JTable table;
  private JTextPane pane;
  
  public MySelectionListener( JTable table, JTextPane pane )
  {
    this.table = table;
    this.pane  = pane;
  }
  
  /**
   * Values changed.
   * Aktualisiert das Textfenster bei Aenderung der Auswahl.
   */
  public void valueChanged( ListSelectionEvent e ) 
  {
    // Nur nach abgeschlossener Auswahl aktualisieren
    if( !e.getValueIsAdjusting() )
      initTextPane();
  }
  
  /**
   * Initialisiere TextPane.
   * Holt den Wert von der 2-Spalte der Tabelle 
   */ 
  public void initTextPane()
  {
    // With no selection, or with a null cell, the pane is cleared to an empty string.
    String sRes = "";
    // nur wenn eine Zeile selektiert ist
    if( table.getSelectedRow() > -1 ) {
      // Index 1 is the second column. getSelectedRow is a view index used directly as a model row,
      // which only matches while the table view is neither sorted nor filtered.
      Object temp = table.getModel().getValueAt(table.getSelectedRow(), 1);
      
      // Texterstellung
      if( temp != null ) {
        sRes = temp.toString();
      }
    }
    
    // Text aktualisieren wenn Textpane 
    if( pane != null )
      pane.setText( sRes );
  }
}
