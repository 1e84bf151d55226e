/*
 * Opens the main help at the Signaturerstellung topic through Help.init_main, unless JUtil reports
 * that the viewer window is present. The dialog itself only carries the work: it sets the frame
 * icon from the install directory and is packed and centred but kept invisible. A failure to load
 * help is logged and shown in an error box.
 */
package at.obviTor.secsign.admin;

import at.obviTor.secsign.responder.WebClient;
import at.obviTor.secsign.util.Help;
import at.obviTor.util.jni.Application;
import at.obviTor.util.jni.JUtil;

import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class JDlgHelp extends JDialog {
    public static void main() {
        if (JUtil.findWindowPart(WebClient.SL_VIEWER_CAPTION) != 0) {
            System.out.println("class JDlgHelp: found secure-viewer window");
            return;
        } else {
            System.out.println("class JDlgHelp: secure-viewer window not found");        
        }
        
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            new JDlgHelp(new JFrame(), true);
        } catch (Exception e) {
            System.out.println("class JDlgProxy: main, exception:" + e.getMessage());
            
        }
    }

    public JDlgHelp(Frame parent, boolean modal) {
        super(parent, modal);

        this.setTitle("Hilfe");
        String p = (new Application()).getInstallDir();     
        parent.setIconImage(new ImageIcon(p + "/config/images/icon.gif").getImage());
        pack();
        setLocationRelativeTo(null);
        // Never made visible, so constructing it does not block even though it is modal; only the
        // help appears.
        setVisible(false);
        
        try {
            Help helpLoader = new Help(JDlgProxy.class.getClassLoader(), null);
            helpLoader.init_main("Signaturerstellung");
        }  catch (Exception hex) { //report that help could not be opened.
            System.out.println("class JDlgHelp: help loading, exception:" + hex.getMessage());
            JOptionPane.showMessageDialog(null, "Die Hilfe konnte nicht geladen werden.", "Hilfe", JOptionPane.ERROR_MESSAGE);
        }                
    }
}
