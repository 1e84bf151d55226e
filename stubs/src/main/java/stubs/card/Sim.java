// Stand-in for the card reader and smart card behind ReaderFactory, Reader, SCard and its subclasses:
// one reader holding the card simulated from the folder named by -Dobvitor.card (layout in stubs/card/README).
package stubs.card;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import at.obviTor.exceptions.ErrorCodes;
import at.obviTor.util.jni.CardAdminException;
import at.obviTor.util.jni.FileInfo;
import at.obviTor.util.jni.PubKey;
import at.obviTor.util.jni.Reader;
import at.obviTor.util.jni.SCard;
import at.obviTor.util.jni.TrustSign;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.crypto.Cipher;

import stubs.host.Host;

public class Sim {
    private static final String CARD = "obvitor.card", PINPAD = "obvitor.pinpad";
    private static final int NO_CARD = 0x80000008, NOT_FOUND = 0x80016A82, NO_ACCESS = 0x80016982, NOT_ACTIVE = 0x80016984,
        REFUSED = 0x80016985, NO_DATA = 0x80016A88, BAD_PIN = 0x80016300, WRONG = 0x80020000, MISMATCH = 0x80020100,
        TIMEOUT = 0x80020200, BLOCKED = 0x80020300, READER = 0x80030000, UNSUPPORTED = 0x80060002, REMOVED = 0x80100069;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /** The inserted card: its folder and properties, and its PINs, whose values and counters change for the run. */
    private static String inserted;
    private static File dir;
    private static Properties props;
    private static List<Pin> pins;
    /** Readers and cards (by identity) to their connection. */
    private static final Map<Object, Session> sessions = new WeakHashMap<>();
    private static int handles;

    static class Pin {
        int pid, tries, max, min, len, pukRef, pukTries, pukMax;
        String aid, value, state, puk;
    }

    static class Ef {
        byte[] data;
        List<byte[]> records;
        int next;
    }

    static class Session {
        String df = "";
        final Set<Pin> verified = new HashSet<>();
        final Map<Integer, Ef> open = new HashMap<>();
        Ef selected;
        PrivateKey key;
        Pin keyPin;
        int hash;
        ByteArrayOutputStream data;
    }

    static CardAdminException error(int code, String what) {
        return new CardAdminException(code, what + " (0x" + Integer.toHexString(code) + ")");
    }

    static Object make(String cls) {
        try {
            Constructor<?> c = Class.forName("at.obviTor.util.jni." + cls).getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the card in the reader; pointing obvitor.card at another folder inserts a fresh card. */
    static void insert() throws CardAdminException {
        String name = System.getProperty(CARD, "");
        if (name.isEmpty()) throw error(REMOVED, "no card in the reader");
        if (name.equals(inserted)) return;
        try (InputStream in = new FileInputStream(new File(name, "card.properties"))) {
            Properties p = new Properties();
            p.load(in);
            List<Pin> l = new ArrayList<>();
            for (String k : p.stringPropertyNames())
                if (k.startsWith("pin.")) l.add(pin(p.getProperty(k).trim().split("\\s+")));
            dir = new File(name);
            props = p;
            pins = l;
            inserted = name;
        } catch (IOException | RuntimeException e) {
            throw error(NO_CARD, "cannot read the card " + name + ": " + e);
        }
    }

    /** PID AID value tries/max state min-max [PUK-reference PUK tries/max] */
    static Pin pin(String[] f) {
        Pin p = new Pin();
        p.pid = Integer.parseInt(f[0], 16);
        p.aid = f[1];
        p.value = f[2];
        p.tries = Integer.parseInt(f[3].split("/")[0]);
        p.max = Integer.parseInt(f[3].split("/")[1]);
        p.state = f[4];
        p.min = Integer.parseInt(f[5].split("-")[0]);
        p.len = Integer.parseInt(f[5].split("-")[1]);
        if (f.length > 6) {
            p.pukRef = Integer.parseInt(f[6], 16);
            p.puk = f[7];
            p.pukTries = Integer.parseInt(f[8].split("/")[0]);
            p.pukMax = Integer.parseInt(f[8].split("/")[1]);
        }
        return p;
    }

    /** A PIN (or the PIN a PUK unblocks) by reference; references with bit 0x80 belong to the selected application. */
    static Pin find(Session s, int ref, boolean puk) {
        for (Pin p : pins)
            if ((puk ? p.puk != null && p.pukRef == ref : p.pid == ref) && ((ref & 0x80) == 0 || p.aid.equals(s.df))) return p;
        return null;
    }

    /** The PIN that must be verified to read the file or use the key with this id in the selected application. */
    static Pin needed(Session s, String id) {
        String pid = props.getProperty("acl." + s.df + "." + id);
        return pid == null ? null : find(s, Integer.parseInt(pid, 16), false);
    }

    static String unbcd(byte[] b) {
        String h = HEX.formatHex(b);
        return h.indexOf('F') < 0 ? h : h.substring(0, h.indexOf('F'));
    }

    // ---- pin-pad: -Dobvitor.pinpad makes the reader a pin-pad reader; its comma-separated entries are the PINs typed on it

    static boolean secure() {
        return System.getProperty(PINPAD) != null;
    }

    static String typed() {
        String q = System.getProperty(PINPAD, "");
        if (q.isEmpty()) return null;
        int i = q.indexOf(',');
        System.setProperty(PINPAD, i < 0 ? "" : q.substring(i + 1));
        return i < 0 ? q : q.substring(0, i);
    }

    // ---- ReaderFactory and Reader: a reader exists whenever obvitor.card is set; "" means it is empty

    public static Reader getReader(Object c) {
        return System.getProperty(CARD) == null ? null : (Reader) make("Reader");
    }

    public static synchronized int releaseInstance(Object c, Reader reader) {
        return disconnect(reader);
    }

    public static synchronized SCard connect(Object reader) throws CardAdminException {
        insert();
        SCard card = (SCard) make(props.getProperty("type", "SCard"));
        Session s = new Session();
        sessions.put(reader, s);
        sessions.put(card, s);
        return card;
    }

    public static synchronized int disconnect(Object reader) {
        Session s = sessions.remove(reader);
        if (s != null) {
            s.verified.clear();
            s.open.clear();
            s.key = null;
            s.data = null;
            s.df = "";
        }
        return 0;
    }

    public static synchronized int reset(Object reader, boolean cold) {
        return System.getProperty(CARD, "").isEmpty() ? REMOVED : disconnect(reader);
    }

    public static int getStatus(Object reader) {
        return System.getProperty(CARD, "").isEmpty() ? 0 : 1;
    }

    public static String getName(Object reader) {
        return "Simulated card reader";
    }

    /** The pin-pad reader takes a name for which the callers activate a NULL-PIN on the pad. */
    public static String getCTAPIName(Object reader) {
        return secure() ? "CT-API REINER SCT" : "CT-API simulated reader";
    }

    public static boolean isSecure(Object reader) {
        return secure();
    }

    public static boolean shallUseGUI(Object reader) {
        return true;
    }

    public static synchronized int performVerification(Object reader, int pid, int ctrl, int len) {
        if (!secure()) return READER;
        String pin = typed();
        return pin == null ? TIMEOUT : verify(sessions.get(reader), pid, pin);
    }

    public static synchronized int modifyVerification(Object reader, int pid, int ctrl, int len) {
        if (!secure()) return READER;
        String old = typed(), pin = typed(), again = typed();
        return again == null ? TIMEOUT : !pin.equals(again) ? MISMATCH : change(sessions.get(reader), pid, old, pin);
    }

    public static synchronized int activateVerification(Object reader, int pid, int ctrl, int len) {
        if (!secure()) return READER;
        String pin = typed(), again = typed();
        return again == null ? TIMEOUT : !pin.equals(again) ? MISMATCH : activate(sessions.get(reader), pid, pin);
    }

    public static int activateVerification_KOBIL(Object reader, int pid, int ctrl, int len) {
        return activateVerification(reader, pid, ctrl, len);
    }

    /** Puts the typed PIN (type 1: BCD, else ASCII) into the APDU at offset and sends it; returns the status word. */
    public static synchronized int performVerification_EXT(Object reader, int x, int type, int lenPos, int offset, int timeout,
            byte[] apdu, byte[] message) {
        if (!secure()) return READER;
        String pin = typed();
        if (pin == null) return 0x80036400;
        byte[] p = type == 1 ? HEX.parseHex(pin.length() % 2 == 0 ? pin : pin + "F") : pin.getBytes(ISO_8859_1);
        byte[] cmd = apdu.clone();
        System.arraycopy(p, 0, cmd, offset, p.length);
        byte[] r = apdu(sessions.get(reader), cmd);
        return (r[r.length - 2] & 0xFF) << 8 | r[r.length - 1] & 0xFF;
    }

    // ---- SCard: files

    public static byte[] getATR(Object card) {
        return HEX.parseHex(props.getProperty("atr"));
    }

    public static int getHashAlg(Object card) {
        return Integer.parseInt(props.getProperty("hash"));
    }

    public static boolean isACOS04(Object card) {
        return Boolean.parseBoolean(props.getProperty("acos04"));
    }

    /** Selects an application (a folder named by its AID or path); null selects the master file. */
    static int select(Session s, byte[] aid) {
        String df = aid == null ? "" : HEX.formatHex(aid);
        if (!new File(dir, df).isDirectory()) return NOT_FOUND;
        s.df = df;
        return 0;
    }

    public static synchronized int changeDirectory(Object card, byte[] aid) {
        return select(sessions.get(card), aid);
    }

    public static int changeDirectoryWithFID(Object card, byte[] fid) {
        return changeDirectory(card, fid);
    }

    public static int changeDirectoryPath(Object card, byte[] path) {
        return changeDirectory(card, path);
    }

    /** An elementary file of the selected application: a file (transparent) or a folder of records. */
    static Ef ef(Session s, String fid) throws CardAdminException {
        File f = new File(new File(dir, s.df), fid);
        if (!f.exists()) throw error(NOT_FOUND, "no file " + fid);
        Pin p = needed(s, fid);
        if (p != null && !s.verified.contains(p)) throw error(NO_ACCESS, "file " + fid + " needs a PIN");
        Ef e = new Ef();
        try {
            if (f.isDirectory()) {
                e.records = new ArrayList<>();
                for (String r : new TreeSet<>(Arrays.asList(f.list()))) e.records.add(Files.readAllBytes(new File(f, r).toPath()));
            } else {
                e.data = Files.readAllBytes(f.toPath());
            }
        } catch (IOException x) {
            throw error(NOT_FOUND, x.toString());
        }
        return e;
    }

    static Ef handle(Object card, int h) throws CardAdminException {
        Ef e = sessions.get(card).open.get(h);
        if (e == null) throw error(ErrorCodes.MBS_INVALID_PARAMETER, "no open file " + h);
        return e;
    }

    public static synchronized int open(Object card, byte[] fid) throws CardAdminException {
        Session s = sessions.get(card);
        s.open.put(++handles, ef(s, HEX.formatHex(fid)));
        return handles;
    }

    public static synchronized FileInfo getFileInfo(Object card, int h) throws CardAdminException {
        Ef e = handle(card, h);
        FileInfo fi = new FileInfo();
        fi.type = e.records == null ? 1 : 4;
        fi.size = e.records == null ? e.data.length : e.records.size();
        return fi;
    }

    /** Transparent files: up to num bytes from the start; record files: the next record. */
    public static synchronized byte[] readlen(Object card, int h, int num) throws CardAdminException {
        Ef e = handle(card, h);
        if (e.records == null) return Arrays.copyOf(e.data, Math.min(num, e.data.length));
        if (e.next >= e.records.size()) throw error(ErrorCodes.STATUS_IO_EOF, "no more records");
        return e.records.get(e.next++);
    }

    public static byte[] read(Object card, int h) throws CardAdminException {
        return readlen(card, h, Integer.MAX_VALUE);
    }

    public static synchronized byte[] read(Object card, int offset, int num, int h) throws CardAdminException {
        byte[] d = handle(card, h).data;
        if (d == null || offset > d.length) throw error(ErrorCodes.MBS_INVALID_PARAMETER, "no such data");
        return Arrays.copyOfRange(d, offset, Math.min(d.length, offset + num));
    }

    public static synchronized int close(Object card, int h) {
        sessions.get(card).open.remove(h);
        return 0;
    }

    public static int write(Object card, int offset, byte[] data, int len) throws CardAdminException {
        throw error(UNSUPPORTED, "the simulated card is read-only");
    }

    public static byte[] getCIN(Object card) throws CardAdminException {
        throw error(UNSUPPORTED, "the simulated card has no card number");
    }

    public static PubKey getPublicKey(Object card, int key) throws CardAdminException {
        throw error(UNSUPPORTED, "the simulated card does not export keys");
    }

    // ---- SCard: PINs

    static int verify(Session s, int pid, String pin) {
        Pin p = find(s, pid, false);
        if (p == null) return NO_DATA;
        if (!p.state.equals("active")) return NOT_ACTIVE;
        if (p.tries == 0) return BLOCKED;
        if (!p.value.equals(pin)) {
            s.verified.remove(p);
            return WRONG | --p.tries;
        }
        p.tries = p.max;
        s.verified.add(p);
        return 0;
    }

    /** Sets a new PIN if it has the allowed number of digits, and activates it. */
    static int set(Pin p, String pin) {
        if (!pin.matches("[0-9]{" + p.min + "," + p.len + "}")) return BAD_PIN;
        p.value = pin;
        p.state = "active";
        p.tries = p.max;
        return 0;
    }

    static int change(Session s, int pid, String old, String pin) {
        Pin p = find(s, pid, false);
        if (p == null) return NO_DATA;
        if (p.state.equals("null")) return NOT_ACTIVE;
        if (p.tries == 0) return BLOCKED;
        if (!p.value.equals(old)) return WRONG | --p.tries;
        return set(p, pin);
    }

    static int activate(Session s, int pid, String pin) {
        Pin p = find(s, pid, false);
        return p == null ? NO_DATA : !p.state.equals("null") ? REFUSED : set(p, pin);
    }

    static int unblock(Pin p, String puk, String pin) {
        if (p == null || p.puk == null) return NO_DATA;
        if (p.pukTries == 0) return BLOCKED;
        if (p.tries > 0 || !p.state.equals("active")) return REFUSED;
        if (!p.puk.equals(puk)) return WRONG | --p.pukTries;
        p.pukTries = p.pukMax;
        if (pin != null) return set(p, pin);
        p.tries = p.max;
        return 0;
    }

    public static synchronized int verifyPIN(Object card, int pid, byte[] pin) {
        return verify(sessions.get(card), pid, new String(pin, ISO_8859_1));
    }

    /** The retry counter as 0x800200nn, or 0x80016984 for a PIN that is not activated. */
    public static synchronized int getFBZ(Object card, int pid) {
        Pin p = find(sessions.get(card), pid, false);
        return p == null ? NO_DATA : !p.state.equals("active") ? NOT_ACTIVE : WRONG | p.tries;
    }

    public static synchronized int changeReferenceData(Object card, int pid, byte[] old, byte[] pin, int len) {
        return change(sessions.get(card), pid, new String(old, ISO_8859_1), new String(pin, ISO_8859_1));
    }

    public static synchronized int activatePIN(Object card, int pid, byte[] pin, int digits) {
        return activate(sessions.get(card), pid, unbcd(pin));
    }

    /** TrustSign names the PUK and sends the new PIN in ASCII; the other cards name the PIN and send BCD. */
    public static synchronized int unblockPIN(Object card, int ref, byte[] puk, byte[] pin) {
        boolean ts = card instanceof TrustSign;
        return unblock(find(sessions.get(card), ref, ts), unbcd(puk), ts ? new String(pin, ISO_8859_1) : unbcd(pin));
    }

    /** BankCard: names the PUK and only resets the retry counter. */
    public static synchronized int unblockPIN(Object card, int ref, byte[] puk) {
        return unblock(find(sessions.get(card), ref, true), unbcd(puk), null);
    }

    // ---- SCard: signing and decryption with the keys of the selected application

    static int init(Session s, int kid) {
        String id = String.format("%02X", kid);
        s.data = null;
        try {
            PKCS8EncodedKeySpec k = new PKCS8EncodedKeySpec(Files.readAllBytes(new File(new File(dir, s.df), "key" + id).toPath()));
            try {
                s.key = KeyFactory.getInstance("EC").generatePrivate(k);
            } catch (InvalidKeySpecException e) {
                s.key = KeyFactory.getInstance("RSA").generatePrivate(k);
            }
        } catch (IOException | GeneralSecurityException e) {
            s.key = null;
            return NO_DATA;
        }
        s.keyPin = needed(s, id);
        return 0;
    }

    public static synchronized int signInit(Object card, int kid, byte[] mse, int hash) {
        if (hash < 1 || hash > Host.HASH.length) return ErrorCodes.MBS_INVALID_PARAMETER;
        Session s = sessions.get(card);
        int r = init(s, kid);
        if (r == 0) {
            s.hash = hash;
            s.data = new ByteArrayOutputStream();
        }
        return r;
    }

    public static synchronized int signUpdate(Object card, byte[] data) {
        Session s = sessions.get(card);
        if (s.data == null) return REFUSED;
        s.data.writeBytes(data);
        return 0;
    }

    /** Verifies the PIN (pid 0: none given) and checks that the prepared key may be used. */
    static Session ready(Object card, int pid, byte[] pin) throws CardAdminException {
        Session s = sessions.get(card);
        int r = pid == 0 ? 0 : verify(s, pid, new String(pin, ISO_8859_1));
        if (r != 0) throw error(r, "PIN verification failed");
        if (s.key == null) throw error(REFUSED, "no key prepared");
        if (s.keyPin != null && !s.verified.contains(s.keyPin)) throw error(NO_ACCESS, "the key needs a PIN");
        return s;
    }

    /** Signs all data given to signUpdate: PKCS#1 v1.5 for RSA, plain r||s for ECDSA. */
    public static synchronized byte[] signFinal_PIN(Object card, int pid, boolean intern, byte[] pin) throws CardAdminException {
        Session s = ready(card, pid, pin);
        if (s.data == null) throw error(REFUSED, "no signature prepared");
        try {
            Signature sg = Signature.getInstance(Host.HASH[s.hash - 1] + "with" + (s.key instanceof ECKey ? "PLAIN-ECDSA" : "RSA"), Host.BC);
            sg.initSign(s.key);
            sg.update(s.data.toByteArray());
            return sg.sign();
        } catch (GeneralSecurityException e) {
            throw error(UNSUPPORTED, e.toString());
        } finally {
            s.data = null;
        }
    }

    public static byte[] signFinal(Object card, int pid, boolean intern) throws CardAdminException {
        String pin = typed();
        if (pin == null) throw error(TIMEOUT, "no PIN entered on the pin-pad");
        return signFinal_PIN(card, pid, intern, pin.getBytes(ISO_8859_1));
    }

    public static synchronized int decryptInit(Object card, int kid, byte[] mse) {
        return init(sessions.get(card), kid);
    }

    public static synchronized byte[] decryptFinal_PIN(Object card, int pid, byte[] data, byte[] pin) throws CardAdminException {
        Session s = ready(card, pid, pin);
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, s.key);
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw error(UNSUPPORTED, e.toString());
        } finally {
            s.key = null;
        }
    }

    public static byte[] decryptFinal(Object card, int pid, byte[] data) throws CardAdminException {
        String pin = typed();
        if (pin == null) throw error(TIMEOUT, "no PIN entered on the pin-pad");
        return decryptFinal_PIN(card, pid, data, pin.getBytes(ISO_8859_1));
    }

    public static synchronized int abort(Object card) {
        Session s = sessions.get(card);
        s.key = null;
        s.data = null;
        return 0;
    }

    // ---- SCard: APDUs (SELECT, READ BINARY, READ RECORD, VERIFY)

    public static synchronized byte[] directIO(Object card, byte[] apdu) {
        return apdu(sessions.get(card), apdu);
    }

    static int sw(int code) {
        return code == 0 ? 0x9000 : (code & 0xFFFF0000) == 0x80010000 ? code & 0xFFFF
            : (code & 0xFFFFFF00) == WRONG ? 0x63C0 | code & 0xF : (code & 0xFFFFFF00) == BLOCKED ? 0x6983 : 0x6F00;
    }

    static byte[] apdu(Session s, byte[] c) {
        byte[] out = new byte[0];
        byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + (c[4] & 0xFF)) : out;
        int p1 = c[2] & 0xFF, p2 = c[3] & 0xFF, le = c.length == 5 ? c[4] & 0xFF : 0, sw = 0x9000;
        try {
            // Only SELECT, READ BINARY, READ RECORD and VERIFY are handled. Any other instruction
            // gets 6D00, the ISO 7816-4 status for an unsupported instruction, so commands a real
            // card accepts, such as GET RESPONSE or a security operation, fail here.
            switch (c[1] & 0xFF) {
                case 0xA4:
                    // P1 4 selects an application by name. Any other P1 takes the data as a file
                    // name in the selected application, without the other ISO 7816-4 selection
                    // modes such as by path, parent or child. No control information is returned,
                    // even when P2 asks for it.
                    if (p1 == 4) sw = sw(select(s, data));
                    else s.selected = ef(s, HEX.formatHex(data));
                    break;
                case 0xB0:
                    // P1 and P2 always form the offset. A P1 with its top bit set, which ISO
                    // 7816-4 uses to name a short file identifier, instead gives a large offset:
                    // P1 0x81 and P2 0 give 0x8100 = 33024, which is beyond most files and so
                    // answers 6B00.
                    int off = p1 << 8 | p2;
                    if (s.selected == null || s.selected.data == null) sw = 0x6986;
                    else if (off > s.selected.data.length) sw = 0x6B00;
                    else out = Arrays.copyOfRange(s.selected.data, off, Math.min(s.selected.data.length, off + (le == 0 ? 256 : le)));
                    break;
                case 0xB2:
                    // P2 is ignored and P1 is always a record number, counted from 1, in the
                    // selected file. ISO 7816-4 uses P2 for short file identifiers and for record
                    // modes other than reading record P1.
                    if (s.selected == null || s.selected.records == null) sw = 0x6986;
                    else if (p1 < 1 || p1 > s.selected.records.size()) sw = 0x6A83;
                    else out = s.selected.records.get(p1 - 1);
                    break;
                case 0x20:
                    // A VERIFY without data is checked as an empty PIN and, on a mismatch, uses up
                    // a try. An ISO 7816-4 card only reports its retry counter (63Cx) for such a
                    // command. The reference in P2 goes to find, where bit 0x80 limits the search
                    // to the selected application.
                    sw = sw(verify(s, p2, new String(data, ISO_8859_1)));
                    break;
                default:
                    sw = 0x6D00;
            }
        } catch (CardAdminException e) {
            sw = sw(e.getErrorCode());
        }
        byte[] r = Arrays.copyOf(out, out.length + 2);
        r[out.length] = (byte) (sw >> 8);
        r[out.length + 1] = (byte) sw;
        return r;
    }
}
