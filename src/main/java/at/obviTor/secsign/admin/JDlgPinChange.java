/*
 * Asks for the current PIN, a new PIN and its repetition, checks the new PIN and hands both PINs
 * back to the caller. Either constructor runs init, which builds the layout, centres the dialog
 * and makes it visible. For a modal dialog that last call blocks until a button closes it, so the
 * caller reads pressedOK, getOldPIN and getNewPIN once the constructor has returned. Only
 * actionPerformed sets bOK and the PIN fields.
 */
package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

/**
 *  Dieser Swing-Dialog wird verwendet, um die neuen und alten PIN-Informationen
 *  eines zu signierenden Dokuments an die Signatur-komponente zu uebergeben. Jede
 *  Umsetzung GUI-spezifisch.
 *
 */

public class JDlgPinChange extends JDialog implements ActionListener {
  private JLabel lb_PIN, lb_NewPIN, lb_RepeatPIN;
  private JPasswordField fld_PIN, fld_NewPIN, fld_RepeatPIN;
  private JButton button_OK, button_CANCEL;
  private String sPinName;
  /**
   * Becomes true only after OK has passed both checks; cancel leaves it false.
   */
  private boolean bOK = false;
  private String sOldPIN, sNewPIN, sRepeatPIN;
  /**
   * Inclusive bounds on the new PIN length; iMaxSize also sets the column width of all three
   * password fields.
   */
  private int iMaxSize, iMinSize;
  private ResourceBundle rb = LangRes.getInstance().getBundle();


  // Test main methode
  public static void main(String[] args) {
    // With both bounds 0, only an empty new PIN passes the length check, since any length of 1 or
    // more exceeds the maximum.
    new JDlgPinChange(new JDialog(), true, "Karten-PIN", 0, 0);
  }

  /**
   *  Erzeugt den Dialog und zeigt ihn an.
   *
   * @param  pParent       uebergeordneter Dialog
   * @param  pModal        modaler Dialog
   * @param  sPinName      Bezeichnung der PIN
   * @param  iMaxSize      Maximale Pinlaenge
   * @param  iMinSize      Minimale Pinlaenge
   */

  public JDlgPinChange(JDialog pParent, boolean pModal, String sPinName, int iMaxSize, int iMinSize) {

    super(pParent, pModal);
    System.out.println("class JDlgPinChange: constructor: start");
    init(sPinName, iMaxSize, iMinSize);
    System.out.println("class JDlgPinChange: constructor: ende");
  }

  /**
   *  Erzeugt den modalen Dialog mit eigenem Rahmenfenster und zeigt ihn an.
   *
   * @param  sPinName      Bezeichnung der PIN
   * @param  iMaxSize      Maximale Pinlaenge
   * @param  iMinSize      Minimale Pinlaenge
   */
  public JDlgPinChange(String sPinName, int iMaxSize, int iMinSize) {

    // Always modal, owned by Swing's shared invisible frame.
    super((JFrame) null, true);
    System.out.println("class JDlgPinChange: constructor: start");
    init(sPinName, iMaxSize, iMinSize);
    System.out.println("class JDlgPinChange: constructor: ende");
  }

  private void init(String sPinName, int iMaxSize, int iMinSize) {

    this.sPinName = sPinName;
    this.iMaxSize = iMaxSize;
    this.iMinSize = iMinSize;

    try {
      // System Look and Feel setzen
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
    }

    String sFrage = "";
    initComponents();
    pack();
    this.setLocationRelativeTo(null);
    // For a modal dialog this call blocks until actionPerformed disposes the dialog, so everything
    // the caller needs must be stored by then.
    setVisible(true);
  }

  /**
   * The constraints keep the default centre anchor and no fill, so each component keeps its
   * preferred size inside a 4 pixel margin.
   */
  private GridBagConstraints makegbc(int x, int y, int w, int h) {
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = w;
    gbc.gridheight = h;
    gbc.insets = new Insets(4, 4, 4, 4);

    return gbc;
  }

  private void initComponents() {

    setTitle(rb.getString("JDlgPinChange_10"));

    GridBagLayout gb = new GridBagLayout();
    getContentPane().setLayout(gb);

    GridBagConstraints c = makegbc(0, 0, 1, 1);
    lb_PIN = new JLabel(sPinName);
    gb.setConstraints(lb_PIN, c);
    getContentPane().add(lb_PIN);

    c = makegbc(1, 0, 1, 1);
    fld_PIN = new JPasswordField(iMaxSize);
    gb.setConstraints(fld_PIN, c);
    getContentPane().add(fld_PIN);

    c = makegbc(0, 1, 1, 1);
    lb_NewPIN = new JLabel(rb.getString("JDlgPinChange_20"));
    gb.setConstraints(lb_NewPIN, c);
    getContentPane().add(lb_NewPIN);

    c = makegbc(1, 1, 1, 1);
    fld_NewPIN = new JPasswordField(iMaxSize);
    gb.setConstraints(fld_NewPIN, c);
    getContentPane().add(fld_NewPIN);

    c = makegbc(0, 2, 1, 1);
    lb_RepeatPIN = new JLabel(rb.getString("JDlgPinChange_30"));
    gb.setConstraints(lb_RepeatPIN, c);
    getContentPane().add(lb_RepeatPIN);

    c = makegbc(1, 2, 1, 1);
    fld_RepeatPIN = new JPasswordField(iMaxSize);
    gb.setConstraints(fld_RepeatPIN, c);
    getContentPane().add(fld_RepeatPIN);

    button_OK = new JButton(rb.getString("JDlgPinChange_40"));
    button_OK.addActionListener(this);
    c = makegbc(0, 3, 1, 1);
    gb.setConstraints(button_OK, c);
    getContentPane().add(button_OK);

    button_CANCEL = new JButton(rb.getString("JDlgPinChange_50"));
    button_CANCEL.addActionListener(this);
    c = makegbc(1, 3, 1, 1);
    gb.setConstraints(button_CANCEL, c);
    getContentPane().add(button_CANCEL);


    // Size the frame.
    pack();

    // Center the window
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = this.getSize();

    // Centres the dialog using its packed size; init then calls setLocationRelativeTo(null), which
    // centres it on the screen again.
    this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    setResizable(false);
  }


  /**
   * Buttons are told apart by their action command, which defaults to the button label, so the
   * bundle keys compared here must match the ones used to create the buttons.
   */
  public void actionPerformed(ActionEvent e) {
    String sCommand = e.getActionCommand();

    // Abbruch gedrueckt ?
    if (sCommand.equals(rb.getString("JDlgPinChange_50"))) {
      setVisible(false);
      dispose();
    }

    // OK gedrueckt ?
    if (sCommand.equals(rb.getString("JDlgPinChange_40"))) {
      // These fields are assigned before validation, so after a rejected OK followed by cancel the
      // getters return the rejected entries while pressedOK stays false.
      sOldPIN = fld_PIN.getText();
      sNewPIN = fld_NewPIN.getText();
      sRepeatPIN = fld_RepeatPIN.getText();

      // Neue PIN und Wiederholung muessen gleich sein
      if (sNewPIN.equals(sRepeatPIN) == false) {
        // The old PIN is not checked; only the new entry and its repetition must agree.
        JOptionPane.showMessageDialog(null, rb.getString("JDlgPinChange_60"),
            rb.getString("MsgBox_20"),
            JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Neue PIN muss zwischen minimum und maximum Laenge liegen
      if (sNewPIN.length() < iMinSize || sNewPIN.length() > iMaxSize) {
        String sMeldung;

        // Example with min 4 and max 8: "123" fails because 3 < 4 and gets the wording built from
        // both bounds, while "12345" passes. With min and max both 6, the single-length wording is
        // used instead.
        if (iMinSize == iMaxSize) {
          sMeldung  = rb.getString("JDlgPinChange_70") + iMinSize + rb.getString("JDlgPinChange_80");
        } else {
          sMeldung  = rb.getString("JDlgPinChange_90") + iMinSize + rb.getString("JDlgPinChange_100") + iMaxSize + rb.getString("JDlgPinChange_110");
        }
        sMeldung += rb.getString("JDlgPinChange_120");
        JOptionPane.showMessageDialog(null, sMeldung, rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
        return;
      }

      // This line is reached only when both checks have passed; the dialog then closes and
      // pressedOK reports true.
      bOK = true;

      setVisible(false);
      dispose();
    }
  }

  public boolean pressedOK() {
    return bOK;
  }

  public String getOldPIN() {
    return sOldPIN;
  }

  /**
   * Returns null until OK has been pressed at least once.
   */
  public String getNewPIN() {
    return sNewPIN;
  }


  private void closeDialog(WindowEvent evt) {
    setVisible(false);
    dispose();
  }
}
