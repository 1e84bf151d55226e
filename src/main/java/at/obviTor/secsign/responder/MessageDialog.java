package at.obviTor.secsign.responder;

import at.obviTor.locale.LangRes;
import at.obviTor.util.Log;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Diese Klasse repräsentiert einen Dialog für Nachrichten,
 * der einen OK und einen CANCEL Button hat
 **/

class MessageDialog extends JDialog
{
  private boolean bOKPressed = false;                                       // gibt an, ob OK gedrueckt wurde
  private boolean bCancelPressed = false;                                   // gibt an, ob Cancel gedrueckt wurde
  private JTextField tfTextField;                                           // TextField
  private JLabel label2 = new JLabel("",JLabel.LEFT);                       // Hilfs-Label
  private Log log;                                                          // Log
  protected JButton btnCancel;                                               // Abbrechen-Button
  protected JButton btnOK;                                             // OK-Button
	


  // METHODS ########################################################################################################

  /**
  * Konstruktor
  * @param parent Frame, in/auf dem der Dialog erscheinen soll
  * @param title String, der den Titel des Fensters darstellt
  * @param message String, der die eigentliche Nachricht darstellt
  * @param fontsize. int, die Groesse der Schrift fuer die Nachricht
  **/

  public MessageDialog(Frame parent, String title, String message, int fontsize)
  {
    super(parent);
    
    ResourceBundle bundle = LangRes.getInstance().getBundle();
    
    log = Log.getInstance();
    log.write( "class MessageDialog: constructor: start", 2 );
    
    setTitle(title);
    setResizable(false);				// Groesse nicht veraenderbar
    this.toFront();
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    JPanel panel = new JPanel(new GridBagLayout());					// Frame bekommt Panel
      
    JLabel messageLabel = new JLabel(message, JLabel.CENTER);
    messageLabel.setFont(new Font("Arial", Font.PLAIN, fontsize));
    panel.add(messageLabel, new GridBagConstraints(0,0,2,1,0,0,GridBagConstraints.CENTER,
                      GridBagConstraints.HORIZONTAL, new Insets(10,10,10,10),0,0));
		
    tfTextField = new JTextField();
    panel.add(tfTextField, new GridBagConstraints(0,1,2,1,0,0,GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL,new Insets(10,10,10,10),0,0));

    // OK-Button erzeugen
				
    JButton okButton = new JButton("OK");
    okButton.setPreferredSize(new Dimension(110,20));
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        bOKPressed = true;
        // logging
        log.write("class MessageDialog: Button OK pressed",2);
      }
    });
                          
    panel.add(okButton, new GridBagConstraints(0,2,1,1,0.5,0,GridBagConstraints.CENTER,
                  GridBagConstraints.HORIZONTAL, new Insets(10,10,10,10),0,0) );

    // Cancel-Button
				
    btnCancel = new JButton(bundle.getString("MessageDialog_10"));
    btnCancel.setPreferredSize(new Dimension(110,20));
    btnCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        bCancelPressed = true;
        // logging
        log.write("class MessageDialog: Button Cancel pressed", 2);
      }
    });
        
    panel.add(btnCancel, new GridBagConstraints(1,2,1,1,0.5,0,GridBagConstraints.CENTER,
                           GridBagConstraints.HORIZONTAL, new Insets(10,10,10,10),0,0) );

    getContentPane().add(panel);

    pack();

    setLocationRelativeTo(null);

    // neuer Window-Adapter
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      { 
        bCancelPressed = true;				// Cancel-Button simulieren
        hide();							// Dialog unsichtbar machen
      };
    });
  }
	

  /**
  * liefert zurueck, ob Cancel-Button gedrueckt wurde
  **/

  public boolean cancelPressed()
  {
    return bCancelPressed;
  }
	

  /**
  * liefert die Textzeile als String
  **/

  public String getContent()
  {
    return tfTextField.getText();
  }
	

  /**
  * setzt den Status der Buttons zurueck
  **/

  public void init()
  {
    bOKPressed = false;
    bCancelPressed = false;
  }
	

  /**
  * liefert zurueck, ob OK-Button gedrueckt wurde
  **/

  public boolean okPressed()
  {
    return bOKPressed;
  }
}
