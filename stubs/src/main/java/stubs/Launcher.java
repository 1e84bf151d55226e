// Stand-in for the native launcher and its menu: runs the named class's main(String[]) with the remaining
// arguments, or its no-argument main() when it has only that. After WebClient it reads the menu's commands
// from standard input, one a line: CLASS [args] runs that class's main inside this JVM, the name of a public
// no-argument method of WebClient calls it on the running instance on the event thread.
package stubs;

import at.obviTor.secsign.responder.WebClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.swing.SwingUtilities;

public class Launcher {
    public static void main(String[] args) throws Throwable {
        Method m = entry(args[0]);
        try {
            m.invoke(null, params(m, args));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (m.getDeclaringClass() == WebClient.class)
            menu();
    }

    /** the class's main(String[]), else its main() */
    static Method entry(String name) throws ReflectiveOperationException {
        Class<?> c = Class.forName(name);
        Method m;
        try {
            m = c.getDeclaredMethod("main", String[].class);
        } catch (NoSuchMethodException e) {
            m = c.getDeclaredMethod("main");
        }
        m.setAccessible(true);
        return m;
    }

    static Object[] params(Method m, String[] args) {
        return m.getParameterCount() == 0 ? new Object[0] : new Object[] { Arrays.copyOfRange(args, 1, args.length) };
    }

    /** the menu's commands until the end of the input; the program goes on running after it */
    static void menu() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] command = line.trim().split("\\s+");
            if (command[0].isEmpty())
                continue;
            try {
                Method m = WebClient.class.getMethod(command[0]);
                SwingUtilities.invokeLater(() -> call(m, WebClient.getInstance(), new Object[0]));
            } catch (NoSuchMethodException e) {
                try {
                    Method m = entry(command[0]);
                    new Thread(() -> call(m, null, params(m, command))).start();
                } catch (ReflectiveOperationException ex) {
                    System.out.println("unknown command: " + command[0]);
                }
            }
        }
    }

    static void call(Method m, Object target, Object[] params) {
        try {
            m.invoke(target, params);
        } catch (ReflectiveOperationException e) {
            (e.getCause() != null ? e.getCause() : e).printStackTrace();
        }
    }
}
