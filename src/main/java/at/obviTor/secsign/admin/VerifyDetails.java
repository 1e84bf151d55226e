/*
 * Error dialog that, when certificate data is given, adds a details button to the inherited
 * jPanel1. Clicking the button opens a JDlgCert for that data in a 500 by 500 window centred on
 * the screen.
 */
package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;
import at.obviTor.secsign.util.JDlgCert;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;

/**
 * This class is a subclass of ErrorDialog
 * with an extra button, which allows to
 * see all certificate details.
 */
public class VerifyDetails extends ErrorDialog {

    private JButton jBtnDetails;
    private String[] certData;


    public VerifyDetails(java.awt.Frame parent, boolean modal, String title, String htmltext, String certData) {
        super(parent, modal, title, htmltext);

        // A null certData leaves out the button entirely, as the four-argument constructor does.
        if (certData != null) {
            // The single string is wrapped in a one-element array, so both constructors hand
            // JDlgCert the same form.
            this.certData = new String[1];
            this.certData[0] = certData;

            initDetails();
        }

    }

    public VerifyDetails(java.awt.Frame parent, boolean modal, String title, String htmltext, String[] certData) {
        super(parent, modal, title, htmltext);

        if (certData != null) {
            this.certData = certData;

            initDetails();
        }

    }


    public VerifyDetails(Frame parent, boolean modal, String title, String htmltext) {
        super(parent, modal, title, htmltext);
    }

    private void initDetails() {
        LangRes langRes = LangRes.getInstance();
        ResourceBundle rb = langRes.getBundle();
        jBtnDetails = new JButton();
        jBtnDetails.setText(rb.getString("VerifyDetails_10"));
        jBtnDetails.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnDetailsActionPerformed(e);
            }
        });
        // Appended to jPanel1, which the superclass constructor has already built.
        jPanel1.add( jBtnDetails );   // Details Button
    }


    private void btnDetailsActionPerformed(java.awt.event.ActionEvent evt) {
      JDlgCert dlg = new JDlgCert(this, certData);
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // On a 1920 by 1080 screen, for example, the dialog starts at x = 710 and y = 290.
      dlg.setBounds((screenSize.width - 500) / 2, (screenSize.height - 500) / 2, 500, 500);

      dlg.show();
    }

}
