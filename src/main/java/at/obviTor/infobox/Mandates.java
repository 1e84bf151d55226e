/*
 * Keeps a persistent map from string keys to mandate data, stored as a Java-serialized Hashtable
 * in config/mandates.dat under the application's install directory. The constructor loads the
 * whole table once, and each put rewrites the whole file.
 */
package at.obviTor.infobox;

import at.obviTor.util.Log;
import at.obviTor.util.jni.Application;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Mandates {

    private Hashtable data = new Hashtable();
    private String path = null;
    private Log log=Log.getInstance();


    /**
     * Any load failure, including a missing file, leaves an empty table. path is set before the
     * file is opened, so a later put can still create the file.
     */
    public Mandates() {
        log.write("class Mandates: constructor: start",2);
        FileInputStream in = null;
        try {
            Application app = new Application();
            path = app.getInstallDir() + "/config/mandates.dat";
            in = new FileInputStream(path);
            ObjectInputStream objStream = new ObjectInputStream(in);
            data = (Hashtable) objStream.readObject();
            in.close();
        } catch (Exception e) {
            log.write("class Mandates: constructor: Error at loading mandates.dat from disk. Hashtable reset and empty. Error: " + e.getMessage(),0);
            data = new Hashtable();
        } finally {
            if (in != null) try { in.close(); } catch (Exception ce) { }
        }

    }

    /**
     * Returns the stored object for key, or null if there is none.
     */
    public Object getMandate(String key) {
        log.write("class Mandates: getMandate: start",2);
        return data.get(key);
    }

    /**
     * The entry is stored in memory before the write, so if writing fails it stays in memory but
     * not on disk, and IllegalStateException is thrown. Returns the previous value for key, or
     * null.
     */
    public Object putMandate(String key, byte[] value) {
        log.write("class Mandates: putMandate: start; key=" + key,2);
        // Daten in die HashTable
        Object obj = null;
        FileOutputStream out = null;

        try {
            // Daten in eine Datei schreiben

            obj = data.put(key, value);
            out = new FileOutputStream(path);
            ObjectOutputStream objOut = new ObjectOutputStream(out);
            objOut.writeObject(data);
            out.close();
        } catch (Exception e) {
            log.write("class Mandates: putMandate. Could not write mandates.dat",0);
            throw new IllegalStateException("could not write mandates.dat: " + e.getMessage(), e);
        } finally {
            if (out != null) try { out.close(); } catch (Exception ce) { }
        }
        log.write("class Mandates: putMandate: end",2);
        return obj;

    }


    /**
     * Returns null rather than an empty array when there are no mandates. Key order follows the
     * Hashtable's enumeration, which is unspecified.
     */
    public String[] getKeys() {
        int count = data.size();
        String retval[] = null;
        if (count > 0) {
            retval = new String[count];
            Enumeration e = data.keys();
            int i = 0;
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                retval[i] = key;
                i++;
            }
        }
        return retval;
    }


}
