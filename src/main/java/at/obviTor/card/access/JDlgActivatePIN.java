/*
 * Asks for a new PIN twice in a modal dialog and accepts it only when both entries match and its
 * length lies within the bounds of the given Protection. Results go to the static DlgOptions
 * fields: iRet tells which button closed the dialog and cPIN holds the accepted PIN. The
 * constructor shows the dialog and blocks until this_OK or this_cancel disposes it, so the caller
 * reads DlgOptions right after construction. Because iRet and cPIN are static, writing them
 * through dlgOptions works even while that reference is null.
 */
package at.obviTor.card.access;

import at.obviTor.card.config.Protection;
import at.obviTor.locale.LangRes;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.SCard;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.border.EtchedBorder;

/**
 * class to activate a PIN on the card
 */
class JDlgActivatePIN extends JDialog
{
  private SCard card;
  public static DlgOptions dlgOptions = null;
  /**
   * Final size set after pack(), replacing the packed size, and also used to centre the dialog on
   * screen.
   */
  private int DLG_WIDTH = 400, DLG_HEIGHT = 200;

  private Protection protection;

  VerticalPanel panel2, panel3;
  JLabel labPIN1, labPIN2;
  JPasswordField pfPIN1, pfPIN2;
  JButton btnOK, btnCancel;

  public JDlgActivatePIN(Protection p_protection)
    throws CardAdminException
  {
    // Modal, owned by a new invisible frame that is disposed once the dialog has closed.
    super(new JFrame(), true);

    ResourceBundle rb = LangRes.getInstance().getBundle();

    setTitle(rb.getString("activatePIN_200"));

    protection = p_protection;

    // Closing the window counts as cancel.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        this_cancel();
      }
    });

    getContentPane().setLayout(new GridBagLayout());


    panel3 = new VerticalPanel();
    panel3.setLayout(new GridBagLayout());
    panel3.setBorder(new EtchedBorder());

    labPIN1 = new JLabel(rb.getString("activatePIN_110") );
    labPIN1.setFont(new Font("Arial", 0, 11));
    panel3.add(labPIN1,	new GridBagConstraints( 0, 0, 1, 1, 0, 0
                                              , GridBagConstraints.EAST,
                                                GridBagConstraints.NONE,
                                                new Insets(10, 10, 10, 10),
                                                0, 0));
    // 16 columns wide; the minimum size keeps the field from collapsing when GridBagLayout runs
    // short of space.
    pfPIN1 = new JPasswordField( 16);
    pfPIN1.setMinimumSize(new Dimension(112, 21));
    panel3.add( pfPIN1,	new GridBagConstraints( 1, 0, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(10, 10, 10, 10),
                                              0, 0));

    labPIN2 = new JLabel(rb.getString("activatePIN_120") );
    labPIN2.setFont(new Font("Arial", 0, 11));
    panel3.add( labPIN2,	new GridBagConstraints( 0, 1, 1, 1, 0, 0,
                                              GridBagConstraints.EAST,
                                              GridBagConstraints.NONE,
                                              new Insets(10, 10, 10, 10),
                                              0, 0));

    pfPIN2 = new JPasswordField( 16);
    pfPIN2.setMinimumSize(new Dimension(112, 21));
    panel3.add( pfPIN2,	new GridBagConstraints( 1, 1, 1, 1, 0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(10, 10, 10, 10),
                                              0, 0));

    getContentPane().add( panel3, new GridBagConstraints( 0, 0, 2, 1, 1, 1,
                                                        GridBagConstraints.CENTER,
                                                        GridBagConstraints.BOTH,
                                                        new Insets(10, 10, 10, 10),
                                                        0, 0));


    btnOK = new JButton("        OK        ");
    btnOK.setFont(new Font("Arial", 0, 11));
    btnOK.setMnemonic( 'O');
    btnOK.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        this_OK();
      }
    });

    btnCancel = new JButton( rb.getString("activatePIN_100") );
    btnCancel.setFont(new Font("Arial", 0, 11));
    // The mnemonic is the first character of a localized string, which therefore must not be
    // empty.
    btnCancel.setMnemonic( rb.getString("activatePIN_105").charAt(0));
    btnCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        this_cancel();
      }
    });

    getContentPane().add(btnOK, new GridBagConstraints( 0, 1, 1, 1, 1, 1,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10),
                                       0, 0));
    getContentPane().add(btnCancel, new GridBagConstraints( 1, 1, 1, 1, 1, 1,
                                       GridBagConstraints.CENTER,
                                       GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10),
                                       0, 0));

    pack();
    // Centres the fixed size on screen; on a 1920x1080 screen the dialog lands at x 960 - 200 =
    // 760, y 540 - 100 = 440.
    Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
    setBounds( (dimScreen.width/2)-(DLG_WIDTH/2), (dimScreen.height/2)-(DLG_HEIGHT/2), DLG_WIDTH, DLG_HEIGHT );

    setResizable(false);
    // Being modal, this call blocks until this_OK or this_cancel calls dispose().
    setVisible(true);
    // Runs only after the dialog has closed and releases the helper frame created in the super
    // call.
    getOwner().dispose();
  }

  public void this_cancel()
  {
    // Leaves cPIN untouched, so it keeps whatever an earlier dialog stored there.
    dlgOptions.iRet = dlgOptions.ID_CANCEL;
    dispose();
  }

  public void this_OK()
  {
    // Set before validation; when a check below fails the dialog stays open with iRet already
    // ID_OK, and only a later cancel changes it.
    dlgOptions.iRet = dlgOptions.ID_OK;

    ResourceBundle rb = LangRes.getInstance().getBundle();

    // Both fields are compared as strings; a mismatch shows an error and keeps the dialog open so
    // the user can retype.
    String sPIN = new String(pfPIN1.getPassword() );
    if( !sPIN.equals(new String(pfPIN2.getPassword() )))
    {
      JOptionPane.showMessageDialog( null, rb.getString("activatePIN_130"), rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE );
      return;
    }
    // Length bounds are inclusive: with min 4 and max 8, a 4- or 8-character PIN passes while 3 or
    // 9 characters fail.
    if( ( sPIN.length() < protection.getMinLen() ) ||
        ( sPIN.length() > protection.getMaxLen() ))
    {
      String sMsg;
      // Equal bounds give the single-length message, e.g. exactly 6 characters; otherwise the
      // message names both bounds. Either way a shared closing text is appended.
      if( protection.getMinLen() == protection.getMaxLen() )
      {
        sMsg = rb.getString("activatePIN_140") + protection.getMinLen() + rb.getString("activatePIN_150");
      }
      else
      {
        sMsg = rb.getString("activatePIN_160") + protection.getMinLen() + rb.getString("activatePIN_170") +
               protection.getMaxLen() + rb.getString("activatePIN_180");
      }

      sMsg = sMsg + rb.getString("activatePIN_190");
      JOptionPane.showMessageDialog( null, sMsg, rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE );

      return;
    }

    // Reached only when both checks pass, so cPIN is set only for an accepted PIN.
    dlgOptions.cPIN = sPIN.toCharArray();

    dispose();
  }
}
