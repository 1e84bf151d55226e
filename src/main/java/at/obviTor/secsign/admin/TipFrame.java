/*
 * Tip-of-the-day window that pages through tips read from the tipps.txt file under the install
 * directory. The constructor resolves that path and builds the components. It then creates a
 * TipProducer for the tips and a TipConfManager for the autostart flag, both over the same file.
 * The first tip is shown when the window opens. The back and next buttons step through the
 * producer's list, and the checkbox writes its state back as the autostart flag. The static main()
 * does nothing while the secure-viewer window is present.
 */
package at.obviTor.secsign.admin;

import at.obviTor.secsign.responder.WebClient;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class TipFrame extends javax.swing.JFrame {
    
    private String conf_tip_path;
    private TipProducer tip_prod;
    private TipConfManager tip_conf_mng;

    private String path;
    
    /** Creates new form TipFrame */
    public TipFrame() {
        super();
        
        // If reading the install directory fails, path and conf_tip_path stay null; a failing look
        // and feel leaves both set. Either way the frame is still built.
        try {
            // get installation dir
            
            Application pap = new Application();
            path = pap.getInstallDir();
            
            conf_tip_path = path + "/config/settings/tipps.txt";
            
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception exc) {
            System.err.println("class TipFram: Constructor: Error: " + exc.getMessage());
        }
        // initComponents must run before myInit, which sets the checkbox built there; myInit must
        // in turn run before the window opens, since the windowOpened handler uses tip_prod.
        initComponents();

        myInit();
    }

    public static void main() {

            // Returns without showing anything when the secure-viewer window is found, as the
            // licence splash does.
            if (JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION) != 0) {
                System.out.println("class TipFrame: found secure-viewer window");
                return;
            } else {
                System.out.println("class TipFrame: secure-viewer window not found");
            }

            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                TipFrame tf = new TipFrame();
                tf.show();
    
            } catch (Exception exc) {
                System.out.println("class TipFrame: main, exception:"+exc.getMessage());
            }

	}
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        nextButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();
        backButton = new javax.swing.JButton();
        tipTextCheckbox = new javax.swing.JCheckBox();
        jLabel1 = new javax.swing.JLabel();
        tipAreaPane = new javax.swing.JPanel();
        tipArea = new javax.swing.JLabel();

        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        setTitle("Tip des Tages");
        setBackground(new java.awt.Color(255, 255, 255));
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
            public void windowOpened(java.awt.event.WindowEvent evt) {
                TipFrame.this.windowOpened(evt);
            }
        });

        nextButton.setText("Nächster ...");
        nextButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nextButtonActionPerformed(evt);
            }
        });

        getContentPane().add(nextButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(410, 180, -1, -1));

        closeButton.setText("Schließen");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        getContentPane().add(closeButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(290, 180, -1, -1));

        backButton.setText("Voriger ...");
        backButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                backButtonActionPerformed(evt);
            }
        });

        getContentPane().add(backButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 180, -1, -1));

        tipTextCheckbox.setBackground(new java.awt.Color(255, 255, 255));
        tipTextCheckbox.setFont(new java.awt.Font("Dialog", 0, 12));
        // myInit sets it from the stored autostart flag.
        tipTextCheckbox.setSelected(true);
        tipTextCheckbox.setText("Tip des Tages beim Start anzeigen");
        tipTextCheckbox.setFocusable(false);
        tipTextCheckbox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tipTextCheckboxActionPerformed(evt);
            }
        });

        jLabel1.setIcon(new javax.swing.ImageIcon(path+"/config/images/splash.gif"));
        getContentPane().add(jLabel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 230, 170));

        tipAreaPane.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        tipAreaPane.setBackground(new java.awt.Color(255, 255, 255));
        tipAreaPane.setBorder(new javax.swing.border.TitledBorder("Tip des Tages"));
        tipArea.setFont(new java.awt.Font("Verdana", 0, 10));
        tipArea.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        tipAreaPane.add(tipArea, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 20, 320, 110));
        // The checkbox sits inside the titled tip panel, below the tip label.
        tipAreaPane.add(tipTextCheckbox, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 135, -1, -1));

        getContentPane().add(tipAreaPane, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 10, 360, 167));

        // pack sizes the frame here, but myInit later sets the size and then the bounds
        // explicitly.
        pack();
    }//GEN-END:initComponents

    
    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_closeButtonActionPerformed
        dispose();
    }//GEN-LAST:event_closeButtonActionPerformed
    
    private void backButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_backButtonActionPerformed
        // The producer wraps around, so going back from the first tip shows the last one.
        showTip(tip_prod.getPreviousTip());
    }//GEN-LAST:event_backButtonActionPerformed
    
    private void windowOpened(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_windowOpened
        // Showing the current tip rather than the next keeps the producer's random start index as
        // the first tip seen; this call also triggers the lazy read of the file.
        showTip(tip_prod.getCurrentTip());
    }//GEN-LAST:event_windowOpened
    
    private void tipTextCheckboxActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tipTextCheckboxActionPerformed
        // Fires only on user clicks, not on the setSelected calls in initComponents and myInit, so
        // opening the window never rewrites the file.
        tip_conf_mng.setAutoStart(tipTextCheckbox.isSelected());
    }//GEN-LAST:event_tipTextCheckboxActionPerformed
    
    private void myInit() {
        getContentPane().setBackground(new Color(255,255,255));
        
        tip_prod = new TipProducer(conf_tip_path);
        tip_conf_mng = new TipConfManager(conf_tip_path);
        // Both objects read the same file: the producer skips its first line, while the config
        // manager uses only that line's first character.
        tipTextCheckbox.setSelected(tip_conf_mng.getAutoStart());
        
        this.setSize(540,240);
        
        this.setIconImage(new ImageIcon(path+"/config/images/icon.gif").getImage());
        
        // Replaces the 540 by 240 size with 620 by 250 bounds centred on the screen.
        this.center(this,620,250);
    }
    
    
    private void showTip(Tip t) {
        // The panel border carries the tip number, so for the third tip the title reads "Tip des
        // Tages - Nr. 3"; a placeholder Tip shows Nr. 0.
        tipAreaPane.setBorder(new TitledBorder("Tip des Tages - Nr. " + t.getNumber()));
        tipArea.setText(t.getText());
    }
    
    private void nextButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_nextButtonActionPerformed
        showTip(tip_prod.getNextTip());
    }//GEN-LAST:event_nextButtonActionPerformed
    
    /**
     * Does nothing, so closing through the window frame falls back to the frame's default close
     * operation.
     */
    private void exitForm(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_exitForm
    }//GEN-LAST:event_exitForm
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Unlike the parameterless main, this entry point skips the secure-viewer check and its
        // exception handling.
        new TipFrame().show();
    }
    
    private void center (Window w,int iBreit,int iHoch) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres by halving the free space; e.g. a 1280 by 1024 screen with a 620 by 250 window
        // gives x = 330 and y = 387 after integer division.
        w.setBounds((screen.width-iBreit)/2,(screen.height-iHoch)/2,iBreit,iHoch);
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton nextButton;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton backButton;
    private javax.swing.JCheckBox tipTextCheckbox;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel tipAreaPane;
    private javax.swing.JLabel tipArea;
    // End of variables declaration//GEN-END:variables
    
}
