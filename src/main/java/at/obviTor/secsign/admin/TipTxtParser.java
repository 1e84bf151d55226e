/*
 * Reads the tip file, drops its first line, joins the remaining lines and splits the result on '#'
 * into tip texts; a missing file yields an empty Vector.
 */
package at.obviTor.secsign.admin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class TipTxtParser {

    /**
     * txtfile and tip accumulate across calls; TipProducer creates a new parser for each read.
     */
    private String txtfile = "";
    private Vector tip;
    private String conf_tip_path;

    public TipTxtParser(String conf_tip_path) {
        this.conf_tip_path = conf_tip_path;
        tip = new Vector();
    }

    public Vector getTips() {
        try {
            File f = new File(conf_tip_path);
            if (!f.exists()) {
                System.err.println(conf_tip_path + " existiert nicht");
                return tip;
            }
            BufferedReader br = new BufferedReader(
                new FileReader(f));
            String txtline = "";
            String line = br.readLine();

            // the first line is for the checkbox and
            // its first digit is the autostart flag,
            // so it is skipped here

            if (line != null) {
                line = br.readLine();   // read one line more
            }

            while (line != null) {
                // Lines are joined without a separator, so "Tip A#Tip" followed by "B" becomes
                // "Tip A#TipB", giving the tips "Tip A" and "TipB".
                txtfile = txtfile + line;
                line = br.readLine();
            }
            // StringTokenizer skips empty tokens, so "##" or a trailing '#' adds no empty tip.
            StringTokenizer st = new StringTokenizer(txtfile, "#");
            while (st.hasMoreTokens()) {
                tip.add(st.nextToken());
            }
            br.close();
        } catch (Exception e) {
            System.err.println("Fehler: " + e.getMessage());
        }
        return tip;
    }

}
