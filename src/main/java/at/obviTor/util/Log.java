package at.obviTor.util;

/**
 * schreibt die Meldungen des Programms auf die Konsole, bis zur eingestellten Stufe
 * (0 = Fehler, 2 = Ablauf; WebClient setzt 2 mit -loginfo)
 */
public class Log {

    private static final Log instance = new Log();

    private int level = 0;

    public static Log getInstance() {
        return instance;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void write(String message, int level) {
        if (level <= this.level)
            System.out.println(message);
    }
}
