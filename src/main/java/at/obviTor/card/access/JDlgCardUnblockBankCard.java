/*
 * Lets the user pick one of the given protections that carries unblocking data and enter a PUK for
 * it. One radio button is built per such protection, kept at that protection's own array index,
 * and the dialog grows 30 pixels taller for each. OK with a non-empty PUK writes ID_OK, the chosen
 * array index and the PUK to the static DlgOptions fields, while Cancel or closing the window
 * writes only ID_CANCEL. Those fields are static, so the writes through dlgOptions work even while
 * that reference is null.
 */
package at.obviTor.card.access;

import at.obviTor.card.config.Protection;
import at.obviTor.locale.LangRes;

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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;

/**
 * This class is used to unblock a PIN of the card with the PUK
 */
class JDlgCardUnblockBankCard extends JDialog
{
  public static DlgOptions dlgOptions = null;
  /**
   * Starting size before the loop adds 30 pixels of height per radio button; three unblockable
   * entries give 150 + 90 = 240.
   */
  private int DLG_WIDTH = 350, DLG_HEIGHT = 150;

  JPanel panel1, panel2, panel3;
  JLabel labPuk;
  JPasswordField pfPuk;
  JButton btnOK, btnCancel;
  /**
   * Parallel to protections: slot i holds the button for protections[i], or null when that entry
   * cannot be unblocked.
   */
  JRadioButton[] rbPIN;
  Protection[] protections;
  ButtonGroup bgGroup;
  /**
   * Kept as a field because this_OK needs it for its error message.
   */
  ResourceBundle rb;

  /**
   * Modal, so the constructor returns only after OK or cancel disposes the dialog. protections
   * must hold an entry with unblocking; the first such entry is preselected.
   */
  public JDlgCardUnblockBankCard(Protection[] protections)
  {
    super((JFrame) null, true);

    this.protections = protections;

    rb = LangRes.getInstance().getBundle();

    setTitle(rb.getString("unblockPIN_10"));

    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        this_cancel();
      }
    });

    getContentPane().setLayout(new GridBagLayout());

    panel1 = new VerticalPanel();
    panel1.setLayout(new GridBagLayout());
    panel1.setBorder(new EtchedBorder());

    bgGroup = new ButtonGroup();

    btnOK = new JButton("       OK      ");
    btnOK.setMnemonic('O');
    btnOK.setFont(new Font("Arial", 0, 11));
    btnOK.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        this_OK();
      }
    });

    // Liste der unterstützten PINs erzeugen
    rbPIN = new JRadioButton[protections.length];
    JComponent last = null;
    for( int i = 0; i < protections.length; i++ )
    {
      if( protections[i].getUnblocking() == null ) continue;

      rbPIN[i] = new JRadioButton( "", false );
      rbPIN[i].setFont(new Font("Arial", 0, 11));
      bgGroup.add( rbPIN[i] );
      // The grid row is the array index, so buttons appear in array order.
      panel1.add(rbPIN[i], new GridBagConstraints( 0, i, 2, 1, 1.0, 0,
                                        GridBagConstraints.WEST,
                                        GridBagConstraints.NONE,
                                        new Insets(5, 5, 5, 5),
                                        0, 0));
      rbPIN[i].setText( protections[i].getName() );
      // The mnemonic is the first letter of the name, so each listed name must be non-empty.
      rbPIN[i].setMnemonic( rbPIN[i].getText().charAt(0) );

      last = rbPIN[i];

      // Gr\u00f6\u00dfe des Dialogs anpassen
      DLG_HEIGHT = DLG_HEIGHT + 30;
    }
    // Selects the first button added, i.e. the lowest unblockable index; with none at all,
    // nextElement throws NoSuchElementException.
    bgGroup.getElements().nextElement().setSelected( true );


    getContentPane().add( panel1, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.BOTH,
                                                         new Insets( 10, 10, 10, 10),
                                                         0, 0));


    panel2 = new JPanel();
    panel2.setLayout(new GridBagLayout());
    // panel2 holds OK above Cancel in the column to the right of the list.
    panel2.add(btnOK, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0,
                                              GridBagConstraints.EAST,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 10, 0, 10),
                                              0, 0));

    btnCancel = new JButton( rb.getString("unblockPIN_20") );
    btnCancel.setMnemonic( rb.getString("unblockPIN_30").charAt(0));
    btnCancel.setFont(new Font("Arial", 0, 11));
    btnCancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        this_cancel();
      }
    });

    panel2.add(btnCancel, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0,
                                               GridBagConstraints.EAST,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(10, 10, 10, 10),
                                               0, 0));

    getContentPane().add( panel2, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0,
                                                            GridBagConstraints.CENTER,
                                                            GridBagConstraints.BOTH,
                                                            new Insets( 10, 10, 10, 10),
                                                            0, 0));


    panel3 = new JPanel();

    panel3.setBorder(new EtchedBorder());
    panel3.setLayout(new GridBagLayout());

    labPuk = new JLabel( "PUK:");
    labPuk.setFont(new Font("Arial", 0, 11));
    panel3.add(labPuk, new GridBagConstraints( 0, 2, 1, 1, 1.0, 0,
                                               GridBagConstraints.EAST,
                                               GridBagConstraints.NONE,
                                               new Insets(10, 10, 10, 10),
                                               0, 0));

    // 40 columns, wider than the PIN fields, and filling its row horizontally.
    pfPuk = new JPasswordField( 40);
    pfPuk.setMinimumSize(new Dimension(112, 21));
    panel3.add(pfPuk, new GridBagConstraints( 1, 2, 1, 1, 1.0, 0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10),
                                              0, 0));

    getContentPane().add( panel3, new GridBagConstraints( 0, 1, 2, 1, 1.0, 1.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.BOTH,
                                                         new Insets( 10, 10, 10, 10),
                                                         0, 0));

    // Tabulatorreihenfolge festlegen
    if( last != null ) last.setNextFocusableComponent( pfPuk );
    // Together with the line above, Tab goes from the last radio button to the PUK field, then to
    // OK, and from Cancel back to the first radio button in the group.
    pfPuk.setNextFocusableComponent( btnOK );
    btnCancel.setNextFocusableComponent( bgGroup.getElements().nextElement());

    pack();

    Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the grown size; with two entries the height is 210, so on a 1080-pixel screen y is
    // 540 - 105 = 435.
    setBounds( (dimScreen.width/2)-(DLG_WIDTH/2), (dimScreen.height/2)-(DLG_HEIGHT/2), DLG_WIDTH, DLG_HEIGHT );
    setResizable(false);
    setVisible(true);
  }

  public void this_cancel()
  {
    // Leaves iIndex and cPUK as they were, so callers must check iRet first.
    dlgOptions.iRet = dlgOptions.ID_CANCEL;
    dispose();
  }

  public void this_OK()
  {
    // An empty PUK shows an error and keeps the dialog open without touching DlgOptions.
    if( new String( pfPuk.getPassword() ).length() <= 0 )
    {
      JOptionPane.showMessageDialog( null, rb.getString("unblockPIN_120"),  rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE );
      return;
    }

    dlgOptions.iRet = dlgOptions.ID_OK;

    // Null slots are skipped, so the index found is the protection's array index, not the button's
    // position: with entry 0 not unblockable, the first button shown yields iIndex 1.
    for( int i = 0; i < rbPIN.length; i++ )
    {
      // entries without unblocking have no radio button
      if( rbPIN[i] != null && rbPIN[i].isSelected() )
      {
        dlgOptions.iIndex = i;
        // The PUK is stored only together with an index, inside the matching branch.
        dlgOptions.cPUK = pfPuk.getPassword();
        break;
      }
    }

    dispose();
  }
}
