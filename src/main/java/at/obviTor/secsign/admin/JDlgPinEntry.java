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
 *  Dieser Swing-Dialog wird verwendet, um die PIN-Informationen eines zu signierenden Dokuments
 *  an die Signatur-komponente zu uebergeben. Jede Umsetzung GUI-spezifisch.
 *
 */

public class JDlgPinEntry extends JDialog implements ActionListener {
  private JLabel lb_PIN;
  private JPasswordField fld_PIN;
  private JButton button_OK, button_CANCEL;
  private String sPinName;
  private boolean bOK = false;
  private String sPIN;
  private int iMaxSize, iMinSize;
  private ResourceBundle rb = LangRes.getInstance().getBundle();


  // Test main methode
  public static void main(String[] args){
    // Test only, with a dummy parent dialog and sizes 0.
    new JDlgPinEntry(new JDialog(), true, "Karten-PIN", 0, 0);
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

  public JDlgPinEntry(JDialog pParent, boolean pModal, String sPinName, int iMaxSize, int iMinSize){

    // init shows the dialog. If pModal is true, this constructor returns only after the dialog
    // closes.
    super(pParent, pModal);
    System.out.println("class JDlgPinEntry: constructor: start");
    init(sPinName, iMaxSize, iMinSize);
    System.out.println("class JDlgPinEntry: constructor: ende");
  }


  /**
   * Erzeugt den Dialog mit einem Rahmenfenster als Eltern und zeigt ihn an.
   *
   * @param  pParent       uebergeordnetes Fenster
   * @param  pModal        modaler Dialog
   * @param  sPinName      Bezeichnung der PIN
   * @param  iMaxSize      Maximale Pinlaenge
   * @param  iMinSize      Minimale Pinlaenge
   */

  public JDlgPinEntry(JFrame pParent, boolean pModal, String sPinName, int iMaxSize, int iMinSize){

    super(pParent, pModal);
    System.out.println("class JDlgPinEntry: constructor: start");
    init(sPinName, iMaxSize, iMinSize);
    System.out.println("class JDlgPinEntry: constructor: ende");
  }


  private void init(String sPinName, int iMaxSize, int iMinSize){

    this.sPinName = sPinName;
    this.iMaxSize = iMaxSize;
    this.iMinSize = iMinSize;

    try{
      // System Look and Feel setzen
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e){
    }

    String sFrage = "";
    initComponents();
    pack();
    this.setLocationRelativeTo(null);
    setVisible(true);
  }


  private GridBagConstraints makegbc(int x, int y, int w, int h){

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = w;
    gbc.gridheight = h;
    gbc.insets = new Insets(4, 4, 4, 4);

    return gbc;
  }


  private void initComponents(){
    setTitle(rb.getString("JDlgPinEntry_10"));

    GridBagLayout gb = new GridBagLayout();
    getContentPane().setLayout(gb);

    GridBagConstraints c = makegbc(0, 0, 1, 1);
    lb_PIN = new JLabel(sPinName);
    gb.setConstraints(lb_PIN, c);
    getContentPane().add(lb_PIN);

    c = makegbc(1, 0, 1, 1);
    // The column count only sets the display width. It does not limit the number of characters
    // typed.
    fld_PIN = new JPasswordField(iMaxSize);
    gb.setConstraints(fld_PIN, c);
    getContentPane().add(fld_PIN);

    button_OK = new JButton(rb.getString("JDlgPinEntry_20"));
    button_OK.addActionListener(this);
    c = makegbc(0, 1, 1, 1);
    gb.setConstraints(button_OK, c);
    getContentPane().add(button_OK);

    button_CANCEL = new JButton(rb.getString("JDlgPinEntry_30"));
    button_CANCEL.addActionListener(this);
    c = makegbc(1, 1, 1, 1);
    gb.setConstraints(button_CANCEL, c);
    getContentPane().add(button_CANCEL);

    // Size the frame.
    pack();

    // Center the window
    Dimension screenSize =  Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = this.getSize();

    // Centres the window: (screen size - dialog size) / 2 on each axis.
    this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
  }


  public void actionPerformed(ActionEvent e){
    String sCommand = e.getActionCommand();

    // Abbruch gedrueckt ?
    if (sCommand.equals(rb.getString("JDlgPinEntry_30"))){
      setVisible(false);
      dispose();
    }
    // OK gedrueckt ?
    if (sCommand.equals(rb.getString("JDlgPinEntry_20"))){
      // Only OK sets bOK and sPIN. After cancel or closing the window, pressedOK is false and
      // getPIN returns null.
      String sInput = fld_PIN.getText();
      if (sInput.length() < iMinSize || (iMaxSize > 0 && sInput.length() > iMaxSize)){
        // Laenge ungueltig: Meldung wie in JDlgPinChange, Dialog bleibt offen.
        String sMeldung = (iMinSize == iMaxSize)
            ? rb.getString("JDlgPinChange_70") + iMinSize + rb.getString("JDlgPinChange_80")
            : rb.getString("JDlgPinChange_90") + iMinSize + rb.getString("JDlgPinChange_100") + iMaxSize + rb.getString("JDlgPinChange_110");
        JOptionPane.showMessageDialog(this, sMeldung + rb.getString("JDlgPinChange_120"), rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
        fld_PIN.requestFocus();
        return;
      }
      bOK = true;
      sPIN = sInput;
      setVisible(false);
      dispose();
    }
  }


  public boolean pressedOK(){
    return bOK;
  }


  public String getPIN(){
    return sPIN;
  }


  private void closeDialog(WindowEvent evt) {
    setVisible(false);
    dispose();
  }
}
