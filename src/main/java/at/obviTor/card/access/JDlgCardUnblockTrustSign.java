/*
 * Builds the same modal PIN-unblock dialog. Radio buttons list the protections that have an
 * unblocking entry, and fields take the new PIN, its confirmation and the PUK. The constructor
 * lays out three panels, sizes the window from the number of buttons, and then blocks in
 * setVisible(true) until a handler disposes it. Results travel through the static dlgOptions,
 * which must be assigned before construction; the caller reads iRet, and on success also iIndex,
 * cPIN and cPUK.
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
import java.awt.event.KeyEvent;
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

class JDlgCardUnblockTrustSign extends JDialog {

    /**
     * Static result object shared by every instance and written by this_OK and this_cancel; it
     * must not be null when a button is pressed.
     */
    public static DlgOptions dlgOptions = null;
    /**
     * Dialog width is fixed; the height starts here and gains 30 per unblockable protection.
     */
    private static int DLG_WIDTH = 350;
    private static int DLG_HEIGHT = 210;
    JPanel panel1;
    JPanel panel2;
    JPanel panel3;
    JLabel labPin;
    JPasswordField pfPin;
    JLabel labPinBest;
    JPasswordField pfPinBest;
    JLabel labPuk;
    JPasswordField pfPuk;
    JButton btnOK;
    JButton btnCancel;
    /**
     * Indexed like protections, with null where a protection has no unblocking entry.
     */
    JRadioButton[] rbPIN;
    Protection protections[];
    ButtonGroup bgGroup;
    ResourceBundle rb;

    @SuppressWarnings("deprecation")
	public JDlgCardUnblockTrustSign(Protection[] prot){
        // Passing true makes the dialog modal, so the constructor does not return until the dialog
        // is disposed.
        super (new JFrame(), true);

        protections = prot;
        // The bundle is loaded here, before the first getString call on the next line.
        rb = LangRes.getInstance().getBundle();

        setTitle(rb.getString("unblockPIN_10"));
        // The window close button routes through this_cancel so that iRet records a cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                this_cancel();
            }
        });

        getContentPane().setLayout(new GridBagLayout());

        panel1 = new VerticalPanel();
        panel1.setLayout(new GridBagLayout());
        panel1.setBorder(new EtchedBorder());

        bgGroup = new ButtonGroup();
        btnOK = new JButton ("       OK      ");
        btnOK.setMnemonic(KeyEvent.VK_O);
        btnOK.setFont(new Font("Arial", Font.PLAIN, 11));
        btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                this_OK();
            }
        });

        rbPIN = new JRadioButton[protections.length];
        JComponent last = null;
        int dlgHeight = DLG_HEIGHT;
        for (int i=0; i< protections.length; i++){
            if ( protections[i].getUnblocking() == null){
                continue;
            }
            rbPIN[i] = new JRadioButton("", false);
            rbPIN[i].setFont(new Font("Arial", Font.PLAIN, 11));
            bgGroup.add(rbPIN[i]);
            // The grid row is the protection index, keeping button position tied to the
            // protection's place in the array.
            panel1.add(rbPIN[i], new GridBagConstraints(0, i, 2, 1, 1.0, 0.0
                        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0));
            rbPIN[i].setText(protections[i].getName());
            // Uses the first character of the name as the keyboard mnemonic, which assumes a
            // non-empty name.
            rbPIN[i].setMnemonic(rbPIN[i].getText().charAt(0));
            last = rbPIN[i];
            // Adds 30 pixels to this dialog's height per button shown; starting at 210, three
            // unblockable protections give 300.
            dlgHeight += 30;
        }
        // Marks the first button in the group as selected; the group must hold at least one
        // button, otherwise nextElement throws NoSuchElementException.
        bgGroup.getElements().nextElement().setSelected(true);

        getContentPane().add(panel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        panel2 = new JPanel();
        panel2.setLayout(new GridBagLayout());
        panel2.add(btnOK, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));

        btnCancel = new JButton(rb.getString("unblockPIN_20"));
        btnCancel.setMnemonic(rb.getString("unblockPIN_30").charAt(0));
        btnCancel.setFont(new Font("Arial", Font.PLAIN, 11));
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                this_cancel();
            }
        });
        panel2.add(btnCancel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                        ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        getContentPane().add(panel2, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        panel3 = new JPanel();
        panel3.setBorder(new EtchedBorder());
        panel3.setLayout(new GridBagLayout());
        
        labPin = new JLabel("PIN:");
        labPin.setFont(new Font("Arial", Font.PLAIN, 11));
        panel3.add(labPin, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        pfPin = new JPasswordField(16);
        pfPin.setMinimumSize(new Dimension(112, 21));
        panel3.add(pfPin, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        labPinBest= new JLabel(rb.getString("unblockPIN_40"));
        labPinBest.setFont(new Font("Arial", Font.PLAIN, 11));
        panel3.add(labPinBest, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        pfPinBest = new JPasswordField(16);
        pfPinBest.setMinimumSize(new Dimension(112, 21));
        panel3.add(pfPinBest, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
                        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
        
        labPuk = new JLabel("PUK:");
        labPuk.setFont(new Font("Arial", Font.PLAIN, 11));
        panel3.add(labPuk, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                        ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        // The PUK field has room for 40 columns and stretches horizontally, while the PIN fields
        // keep a fixed 16-column size.
        pfPuk = new JPasswordField(40);
        pfPuk.setMinimumSize(new Dimension(112, 21));
        panel3.add(pfPuk, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        getContentPane().add(panel3, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));

        // last is null only when no button was added, in which case this link is skipped.
        if ( last != null)
            last.setNextFocusableComponent(pfPin);
        pfPuk.setNextFocusableComponent(btnOK);
        // Cancel cycles focus back to the first radio button, closing the tab loop.
        btnCancel.setNextFocusableComponent(bgGroup.getElements().nextElement());

        // The packed size is overridden by setBounds, which centres the dialog. For example, with
        // three buttons the height is 300, so on a 1080-pixel-high screen the top edge is 540 -
        // 150 = 390.
        pack();
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        this.setBounds(dim.width/2 - DLG_WIDTH/2, dim.height/2 - dlgHeight/2, DLG_WIDTH, dlgHeight);
        setResizable(false);
        setVisible(true);
        // Runs only after the modal dialog has been disposed, releasing the frame created for it
        // in the constructor.
        getOwner().dispose();
   }

   /**
     * CANCEL - BUTTON
     */
    public void this_cancel(){
        // Marks the outcome as cancelled and closes the dialog without touching the other result
        // fields.
        dlgOptions.iRet = dlgOptions.ID_CANCEL;
        dispose();
    }

    /**
     * OK - BUTTON
     */
    public void this_OK(){
        String test;

        // Set before the checks; a failed check leaves ID_OK in place while the dialog stays open.
        dlgOptions.iRet = dlgOptions.ID_OK;
        
        for (int i=0; i< rbPIN.length; i++){
            // protections without unblocking have no radio button
            if ( rbPIN[i] != null && rbPIN[i].isSelected()){

                test = new String(pfPin.getPassword());
                // The two PIN entries are compared as strings; any difference shows an error and
                // returns early, keeping the dialog visible.
                if ( !test.equals(new String(pfPinBest.getPassword()))){
                    JOptionPane.showMessageDialog(null, rb.getString("unblockPIN_50"), rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // Rejects PINs outside the selected protection's minimum and maximum length, both
                // bounds inclusive. With min and max both 6, a 5-character PIN gets the
                // fixed-length message built from unblockPIN_60, 6 and unblockPIN_70.
                if (( test.length() < protections[i].getMinLen()) || (  test.length() > protections[i].getMaxLen())){
                    String str;
                    if ( protections[i].getMinLen() == protections[i].getMaxLen())
                        str = rb.getString("unblockPIN_60") + protections[i].getMinLen() + rb.getString("unblockPIN_70");
                    else
                        str = rb.getString("unblockPIN_80") + protections[i].getMinLen() + rb.getString("unblockPIN_90") + protections[i].getMaxLen() + rb.getString("unblockPIN_100");
                    JOptionPane.showMessageDialog(null, str + rb.getString("unblockPIN_110"), rb.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                    return;
                }

                
                // The stored index points into protections, matching the radio button's slot.
                dlgOptions.iIndex = i;
                dlgOptions.cPIN = test.toCharArray();
                // getPassword returns the PUK characters as typed, with no validation.
                dlgOptions.cPUK = pfPuk.getPassword();

                break;
            }
        }

        // The loop has finished here, and on the success path the results were stored before the
        // break.
        dispose();
    }
}
