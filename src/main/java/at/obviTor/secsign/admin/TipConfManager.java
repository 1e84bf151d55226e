package at.obviTor.secsign.admin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

public class TipConfManager {

    private String conf_tip_path;

    /**
     * Creates a new instance of TipConfManager.
     * The conf_tip_path is needed, which contains the path to the
     * tipps.txt file.
     */
    public TipConfManager(String conf_tip_path) {
        this.conf_tip_path = conf_tip_path;
    }

    /**
     * This returns true, if tipps should be shown by default.
     * returns false, if tipps should not be fetched and shown by default
     */
    public boolean getAutoStart() {
        // Only a leading '1' gives true; '0', any other first character, an empty file, a missing
        // file or a read error all give false.
        try {
            File f = new File(conf_tip_path);
            if (f.exists()) {
                Vector verg = new Vector();
                BufferedReader br = new BufferedReader(new FileReader(f));
                // we need to try to read the file as binary
                // and read only one digit.
                // it should be '0' or '1'. If it is, then it means either:
                // 1) we should not show the tips
                // 2) we should show the tips by default.

                int toRead;
                try {
                    toRead = br.read();
                } finally {
                    br.close();
                }

                switch (toRead) {
                    case 0x31: return true;
                    case 0x30: return false;
                    default: return false;
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * This sets the given value to the tipps.txt file.
     * So it overwrites the first character in the tipps.txt
     * file - this is by default the autostart flag for
     * showing the tips by default.
     */
    public void setAutoStart(boolean start) {
        // A missing file stays missing; the flag is written only into an existing file.
        try {
            File fil = new File(conf_tip_path);
            if (fil.exists()) {
                Vector verg = new Vector();
                BufferedReader br = new BufferedReader(new FileReader(fil));
                int c = br.read();

                // c contains now the autostart flag. It could be
                // 0x30 (0) : do not show tips by default
                // 0x31 (1) : show tips by default

                if (start) {
                    verg.add(new Integer(0x31));
                } else {
                    verg.add(new Integer(0x30));
                }

                // The old first character is discarded only when the file is non-empty; an empty
                // file ends up holding just the flag. With start true, "0" then "#A" becomes "1"
                // then "#A".
                if (c != -1) c = br.read();
                while (c != -1) {
                    verg.add(new Integer(c));
                    c = br.read();
                }
                // The reader must be fully drained and closed before the writer truncates the same
                // file.
                br.close();

                // append is false, so the old contents are replaced by exactly what verg holds.
                BufferedWriter bw = new BufferedWriter(new FileWriter(fil.getAbsolutePath(), false));
                for (int i = 0; i < verg.size(); i++) {
                    bw.write(((Integer)verg.get(i)).intValue());
                }
                bw.close();
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

}
