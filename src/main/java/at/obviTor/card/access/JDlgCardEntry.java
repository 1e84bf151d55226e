/*
 * Shows a non-modal dialog while waiting for a card, with a caller-supplied heading, a status line
 * and OK and Cancel buttons that only record which was pressed. The caller keeps control: it polls
 * okPressed and cancelPressed, updates the status line through setTime, and calls init to clear
 * both flags before reusing the dialog. Closing the window counts as cancel and hides the dialog
 * instead of disposing it.
 */
package at.obviTor.card.access;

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
import javax.swing.SwingConstants;

/**
 * Dialog to be used when a card is to be put into the reader
 */
class JDlgCardEntry extends JDialog
{
  private boolean bOKPressed = false;
  private boolean bCancelPressed = false;
  /**
   * Status line below the heading, empty until setTime fills it.
   */
  private JLabel label2 = new JLabel("", SwingConstants.LEFT );
  protected JButton btnOK, btnCancel;

  private Log log = Log.getInstance();

  public JDlgCardEntry(Frame parent, String title, int fontSize)
  {
    // Non-modal, so showing it does not block the caller.
    super(parent);

    log.write("class CardDialog: constructor: start", 2);

    ResourceBundle rb = LangRes.getInstance().getBundle();

    setTitle(rb.getString("JDlgCardEntry_10"));
    this.setResizable(false);
    this.toFront();
    // The close button does nothing by itself; the window listener added at the end of the
    // constructor turns it into cancel.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    JPanel pnlCenter = new JPanel( new GridBagLayout());
    JLabel label = new JLabel(title, SwingConstants.CENTER );
    // fontSize applies to the heading only; the status line stays at 11 points.
    label.setFont( new Font( "Arial", 0, fontSize));
    pnlCenter.add(label, new GridBagConstraints( 0, 0,
                                      2, 1, 0, 0, GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
    label2.setFont( new Font( "Arial", 0, 11));
    pnlCenter.add(label2, new GridBagConstraints( 0, 1,
                                      2, 1, 0, 0, GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    JButton btnOK = new JButton("OK");
    btnOK.setPreferredSize( new Dimension( 120, 28));
    btnOK.addActionListener( new ActionListener()
                             {
                               // Only sets the flag; the dialog stays visible until the caller
                               // hides it.
                               public void actionPerformed(ActionEvent ae)
                               {
                                 bOKPressed = true;
                                 log.write("class CardDialog: Button OK pressed", 2);
                               }
                             } );
    pnlCenter.add(btnOK, new GridBagConstraints( 0, 2,
                                      1, 1, 0.5, 0, GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    btnCancel = new JButton( rb.getString("JDlgCardEntry_20") );
    btnCancel.setPreferredSize( new Dimension( 120, 28));
    btnCancel.addActionListener( new ActionListener()
                                 {
                                   public void actionPerformed(ActionEvent ae)
                                   {
                                     bCancelPressed = true;
                                     log.write("class CardDialog: Button Cancel pressed", 2);
                                   }
                                 } );
    pnlCenter.add(btnCancel, new GridBagConstraints( 1, 2,
                                      1, 1, 0.5, 0, GridBagConstraints.CENTER,
                                      GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

    getContentPane().add( pnlCenter);

    pack();

    repaint();
    // Centres the packed dialog on screen.
    setLocationRelativeTo( null );

    addWindowListener( new WindowAdapter()
    {
      public void windowClosing( WindowEvent we )
      {
        bCancelPressed = true;
        // Hides rather than disposes, so the same dialog can be shown again after init.
        hide();
      }
    });
  }

  public boolean okPressed()
  {
    return( bOKPressed );
  }

  public void setTime( String sTime )
  {
    // Replaces the status text; the repaint shows it without waiting for the next layout pass.
    label2.setText( sTime );
    label2.repaint();
  }

  public boolean cancelPressed()
  {
    return( bCancelPressed);
  }

  /**
   * Clears both flags, which otherwise stay set once pressed; call it before each wait so an
   * earlier click is not read again.
   */
  public void init()
  {
    bOKPressed = false;
    bCancelPressed = false;
  }
}
