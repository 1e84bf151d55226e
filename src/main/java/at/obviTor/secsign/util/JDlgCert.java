/*
 * Shows one or more certificate texts in a modal dialog, one numbered tab per string. For each
 * string, constructPanel builds a table above a read-only text pane, and loadCertDta parses the
 * text into name and value rows for that table. A selection listener is given both the table and
 * the pane, and the cancel button and the window close event only hide the dialog.
 */
package at.obviTor.secsign.util;

import at.obviTor.locale.LangRes;
import at.obviTor.secsign.images.ImageConverter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.border.EtchedBorder;

public class JDlgCert extends JDialog {

  protected JTabbedPane jTabbedPane1;
  private ResourceBundle rb = LangRes.getInstance().getBundle();

  private JPanel constructPanel(String cert){
    JPanel jPanel1=new JPanel(new GridBagLayout());
    JTable jTable1 = new JTable(new CertDtaModel());
    jTable1.setFont(new java.awt.Font("Arial", Font.PLAIN, 11));
    jTable1.getTableHeader().setFont(new java.awt.Font("Arial", Font.PLAIN, 11));
    jTable1.setPreferredScrollableViewportSize(new Dimension(40, 40));
    JTextPane data = new JTextPane();

    jTable1.getSelectionModel().addListSelectionListener(new MySelectionListener(jTable1,data));
    jTable1.getColumnModel().getColumn(0).setPreferredWidth(70);
    jTable1.getColumnModel().getColumn(1).setPreferredWidth(320);

    JSplitPane splitPane = new JSplitPane();
    JScrollPane jScrollPane1 = new JScrollPane (jTable1);
    jScrollPane1.setBorder(new EtchedBorder());
    data.setEditable(false);
    data.setFont(new java.awt.Font("Arial", Font.PLAIN, 11));
    splitPane.setTopComponent(jScrollPane1);
    splitPane.setBottomComponent(new JScrollPane(data));
    // Orientation 0 is the vertical split, placing the table above the text pane with the divider
    // 250 pixels from the top.
    splitPane.setOrientation(0);
    splitPane.setDividerSize(6);
    
    splitPane.setDividerLocation(250);
    
    jPanel1.add(splitPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
    
    JButton jButton1=new JButton();
    jButton1.setIcon(new ImageIcon(ImageConverter.getSCImage("cancel")));
    jButton1.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
                hide();
            }
        });
    // With no component in grid row 1, the button sits directly under the split pane, which takes
    // all spare space through its weights of 1.0.
    jPanel1.add(jButton1, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 0, 0));
    
    // Rows are loaded after the selection listener is attached, so the initial selection made at
    // the end of loadCertDta reaches it.
    loadCertDta(cert,jTable1,data);
    return jPanel1;

  }

  public JDlgCert(JDialog dlg, String[] dta) {
    super(dlg,"Zertifikat anzeigen",true);
    this.setTitle(rb.getString("JDlgCert_10"));
    jTabbedPane1=new JTabbedPane();
    // A null array produces a dialog with no tabs, and tab labels count from 1.
    if (dta!=null)
      for(int i=0;i<dta.length;i++){
        JPanel jPanel=constructPanel(dta[i]);
        jTabbedPane1.addTab(rb.getString("JDlgCert_40")+" "+(i+1),jPanel);
      }
    this.getContentPane().add(jTabbedPane1,BorderLayout.CENTER);
    // Packing first gives the dialog its final size, which setLocationRelativeTo needs to center
    // it over the owner.
    pack();
    setLocationRelativeTo(dlg);
    this.addWindowListener(new WindowAdapter(){
                  public void windowClosing(WindowEvent e){
                        hide();
                    }
                });


  }
  public JDlgCert(JFrame fr, String[] dta) {
    super(fr,"Zertifikat anzeigen",true);
    this.setTitle(rb.getString("JDlgCert_10"));
    jTabbedPane1=new JTabbedPane();
    if (dta!=null)
      for(int i=0;i<dta.length;i++){
        JPanel jPanel=constructPanel(dta[i]);
        jTabbedPane1.addTab(rb.getString("JDlgCert_40")+" "+(i+1),jPanel);
      }
    this.getContentPane().add(jTabbedPane1,BorderLayout.CENTER);
    pack();
    setLocationRelativeTo(fr);
    this.addWindowListener(new WindowAdapter(){
                  public void windowClosing(WindowEvent e){
                        hide();
                    }
                });


  }
  
  /**
   * Entries are separated by a blank line and split at their first colon:
   * "Subject:CN=A\n\nIssuer:CN=B" becomes rows [Subject, CN=A] and [Issuer, CN=B], with the second
   * entry found once the terminator below is added.
   */
  private void loadCertDta(String cert,JTable table, JTextPane data){
    // Terminating the last entry like the others lets the loop reach it; cert must be at least two
    // characters long for this substring call.
    if (!cert.substring(cert.length()-2).equals("\n\n")) cert+="\n\n";

    int idx=cert.indexOf("\n\n");
    String line=cert.substring(0,idx);
    String rem=cert.substring(idx+2);
    Vector vct=new Vector();

    // Parsing stops at the first empty entry, for example one left by three or more newlines in a
    // row, or when no terminator remains; every entry read must contain a colon.
    while(idx>-1 && line.length()>0){
      int i=line.indexOf(":");
      Object[] obj=new Object[2];
      obj[0]=line.substring(0,i);
      obj[1]=line.substring(i+1);
      vct.addElement(obj);

      idx=rem.indexOf("\n\n");
      if (idx>-1 && line.length()>0){
        line=rem.substring(0,idx);
        rem=rem.substring(idx+2);
      }
    }
    ((CertDtaModel)table.getModel()).setRows(vct);
    table.invalidate();
    table.validate();
    table.repaint();
    // At least one row must have been parsed, because selecting row 0 of an empty table throws.
    table.setRowSelectionInterval(0,0);
  }
}
