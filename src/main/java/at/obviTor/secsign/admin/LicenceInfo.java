/*
 * Shows a licence splash window unless the secure-viewer window is present or the activation state
 * reports an active licence. The static main() performs both checks and only then sets the system
 * look and feel and builds the frame. The constructor reads the install directory, lays out the
 * components, and sizes and centres the window. The activation state is queried a second time
 * while the components are built, to pick the status text. The checkbox passes its state to a new
 * Activation object whenever the user toggles it.
 */
package at.obviTor.secsign.admin;

import at.obviTor.locale.LangRes;
import at.obviTor.secsign.responder.WebClient;
import at.obviTor.util.jni.Activation;
import at.obviTor.util.jni.ActivationInfo;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class LicenceInfo extends JFrame {
    private String path;
    /**
     * Initialised before the constructor body runs, so initComponents can already read the
     * localised strings.
     */
    private ResourceBundle rb = LangRes.getInstance().getBundle();

    /** Creates new form LicenceInfo */
    public LicenceInfo() {
        // Must be set before initComponents, which builds the splash image path from it; otherwise
        // that path would start with null.
        path = new Application().getInstallDir();
        initComponents();
        myInit();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Delegates to the parameterless main and ignores the command line arguments.
        main();
    }

    public static void main(){
        // A non-zero result from the window search means the secure-viewer is open, and no splash
        // is shown over it.
        if (JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION) != 0) {
            System.out.println("class LicenceInfo: found secure-viewer window");
            return;
        } else {
            System.out.println("class LicenceInfo: secure-viewer window not found");
        }

        // here we can call the Activation object and query the licence info.
        // if a licence info is already set, then we do not show the splash.

        Activation activation_obj = new Activation();
        ActivationInfo ai = activation_obj.GetActivationState();

        boolean licence_active = false;

        // The licence counts as active only when errorCode equals Integer.MIN_VALUE and the
        // activated flag is also set; any other code, or an inactive state, falls through to
        // showing the window.
        if (ai.errorCode == Integer.MIN_VALUE) {
            if (ai.activated) {
                licence_active = true;
            }
        }

        if (licence_active == true) {
            return;
        }


        // Any exception from the look and feel or from building the frame is only printed, and no
        // window appears.
        try {

            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            LicenceInfo li = new LicenceInfo();
            li.show();

        } catch (Exception exc) {
            System.out.println("class LicenceInfo: main, exception:"+exc.getMessage());
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() { // GEN-BEGIN:initComponents
        closeButton = new javax.swing.JButton();
        licTextCheckbox = new javax.swing.JCheckBox();
        jLabel1 = new javax.swing.JLabel();
        licAreaPane = new javax.swing.JPanel();
        licArea = new javax.swing.JLabel();

        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        setTitle(rb.getString("LicenceInfo_10"));
        setBackground(new java.awt.Color(255, 255, 255));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
            public void windowOpened(java.awt.event.WindowEvent evt) {
                LicenceInfo.this.windowOpened(evt);
            }
        });

        closeButton.setText(rb.getString("LicenceInfo_20"));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        getContentPane().add(closeButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 180, -1, -1));

        licTextCheckbox.setBackground(new java.awt.Color(255, 255, 255));
        licTextCheckbox.setFont(new java.awt.Font("Dialog", 0, 12));
        // Starts selected; only a user click fires the action listener, so this setSelected call
        // does not reach ActivateLicenceInfo.
        licTextCheckbox.setSelected(true);
        licTextCheckbox.setText(rb.getString("LicenceInfo_30"));
        licTextCheckbox.setFocusable(false);
        licTextCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                licTextCheckboxActionPerformed(evt);
            }
        });

        getContentPane().add(licTextCheckbox, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 160, 290, 20));

        jLabel1.setIcon(new javax.swing.ImageIcon(path+"/config/images/splash.gif"));
        getContentPane().add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 230, 170));

        licAreaPane.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        licAreaPane.setBackground(new java.awt.Color(255, 255, 255));
        licAreaPane.setBorder(new javax.swing.border.TitledBorder(""));
        licArea.setFont(new java.awt.Font("Verdana", 0, 10));
        licArea.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        licAreaPane.add(licArea, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 360, 110));

        getContentPane().add(licAreaPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 20, 390, 135));

        // analyzing activation state:

        Activation act = new Activation();
        ActivationInfo ai = act.GetActivationState();


        String licArTxt = "";

        // Integer.MIN_VALUE selects the remaining-days message, with the day count framed by two
        // resource strings; one other specific code selects LicenceInfo_60, and every remaining
        // code selects LicenceInfo_70.
        if (ai.errorCode == Integer.MIN_VALUE) {
            licArTxt += rb.getString("LicenceInfo_40") +
            ai.daysRemaining +
            rb.getString("LicenceInfo_50");
        } else
        if (ai.errorCode == -2147483639) {
            licArTxt += rb.getString("LicenceInfo_60");
        } else
        {
            licArTxt += rb.getString("LicenceInfo_70");
        }

        licArea.setText(licArTxt);

        // pack sizes the frame to its content here, but myInit then sets the size and the bounds
        // explicitly.
        pack();
    }//GEN-END:initComponents

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        dispose();
    }//GEN-LAST:event_closeButtonActionPerformed

    private void windowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_windowOpened

    }//GEN-LAST:event_windowOpened

    private void licTextCheckboxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_licTextCheckboxActionPerformed

        Activation activation_obj = new Activation();
        // Creates a fresh Activation object and passes it the checkbox state as it is after the
        // click.
        activation_obj.ActivateLicenceInfo(licTextCheckbox.isSelected());
    }//GEN-LAST:event_licTextCheckboxActionPerformed

    private void myInit()
    {
        getContentPane().setBackground(new Color(255,255,255));
        // The size set here is replaced by center, which sets bounds of 620 by 250.
        this.setSize(540, 240);
        this.setIconImage(new ImageIcon(path+"/config/images/icon.gif").getImage());
        this.center(this,620,250);
    }

    /**
     * Does nothing, so closing the window falls back to the frame's default close operation.
     */
    private void exitForm(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_exitForm
    }//GEN-LAST:event_exitForm

    private void center (Window w,int iBreit,int iHoch) {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres by halving the free space on each axis; e.g. a 1920 by 1080 screen and a 620 by 250
    // window give x = 650 and y = 415.
    w.setBounds((screen.width-iBreit)/2,(screen.height-iHoch)/2,iBreit,iHoch);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton closeButton;
    private javax.swing.JCheckBox licTextCheckbox;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel licAreaPane;
    private javax.swing.JLabel licArea;
    // End of variables declaration//GEN-END:variables

}
