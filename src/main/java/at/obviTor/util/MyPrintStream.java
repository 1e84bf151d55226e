package at.obviTor.util;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Ausgabestrom, der um die Initialisierung der Krypto-Bibliotheken gesetzt wird; er gibt alles an den
 * umhuellten Strom weiter, da die Aufrufer ihn danach in einem neuen PrintStream weiterverwenden
 */
public class MyPrintStream extends PrintStream {

    public MyPrintStream(OutputStream out) {
        super(out, true);
    }
}
