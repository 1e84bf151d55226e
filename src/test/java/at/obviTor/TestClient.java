package at.obviTor;

import at.obviTor.secsign.responder.WebClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives the program as a web page and a user would: starts WebClient once, talks to its ports, answers its dialogs. */
public final class TestClient {

    private TestClient() {
    }

    public static final String NULL_OPERATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<sl:NullOperationRequest xmlns:sl=\"http://www.buergerkarte.at/namespaces/securitylayer/1.2#\"/>";

    /** starts the program as the start script does (once per test JVM) and waits until 3495 answers */
    public static synchronized void startWebClient() throws Exception {
        if (WebClient.getInstance() == null)
            WebClient.main(new String[0]);
        for (int i = 0; i < 100; i++) {
            try {
                sendXml(NULL_OPERATION);
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("responder does not answer on 3495");
    }

    public static boolean listens(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** sends raw bytes to a port of the responder and returns all it answers */
    public static String exchange(int port, byte[] request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(120000);
            OutputStream out = s.getOutputStream();
            out.write(request);
            out.flush();
            return new String(readAll(s.getInputStream()), StandardCharsets.UTF_8);
        }
    }

    /** the XML request over the raw TCP binding */
    public static String sendXml(String xml) throws Exception {
        return exchange(3495, xml.getBytes(StandardCharsets.UTF_8));
    }

    /** an HTTP POST of form fields (name, value, name, value ...) to /http-security-layer-request */
    public static String postForm(int port, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        return http(port, "POST", "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static String http(int port, String method, String contentType, byte[] body) throws Exception {
        String head = method + " /http-security-layer-request HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\n"
                + (contentType == null ? "" : "Content-Type: " + contentType + "\r\n")
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        req.write(head.getBytes(StandardCharsets.US_ASCII));
        req.write(body);
        return exchange(port, req.toByteArray());
    }

    public static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        in.transferTo(bos);
        return bos.toByteArray();
    }

    /** waits for a showing window that matches */
    public static Window awaitWindow(Predicate<Window> match, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (w.isShowing() && match.test(w)) {
                    settle();
                    return w;
                }
        throw new AssertionError("no such window");
    }

    /**
     * waits until no thread is inside Dialog.show short of its modal event loop: a dialog hidden
     * before show has entered that loop stays hidden, and show never returns
     */
    static void settle() throws Exception {
        for (int i = 0; i < 200 && !settled(); i++)
            Thread.sleep(20);
    }

    static boolean settled() {
        for (StackTraceElement[] s : Thread.getAllStackTraces().values())
            for (int i = 0; i < s.length; i++)
                if (s[i].getClassName().equals("java.awt.Dialog") && s[i].getMethodName().equals("show")
                        && (i == 0 || !s[i - 1].getClassName().equals("java.awt.WaitDispatchSupport")))
                    return false;
        return true;
    }

    public static Window awaitWindow(String title) throws Exception {
        return awaitWindow(w -> title.equals(w instanceof Frame ? ((Frame) w).getTitle()
                : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null), 30000);
    }

    /** the first component of the given type under c for which the test holds, or null */
    public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && test.test(type.cast(k)))
                return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type, test);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /** presses the button with this text, as a user would */
    public static void press(Container c, String text) throws Exception {
        AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
        if (b == null)
            throw new AssertionError("no button " + text);
        SwingUtilities.invokeLater(b::doClick);
    }

    /** types into the n-th text field (password fields included) */
    public static void type(Container c, int n, String text) throws Exception {
        int[] i = {0};
        JTextComponent f = find(c, JTextComponent.class, x -> x.isEditable() && i[0]++ == n);
        SwingUtilities.invokeAndWait(() -> f.setText(text));
    }
}
