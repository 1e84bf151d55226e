// Stand-in for the native launcher's menu: runs the named class's main(String[]) with the remaining
// arguments, or its no-argument main() when it has only that.
package stubs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public class Launcher {
    public static void main(String[] args) throws Throwable {
        Class<?> c = Class.forName(args[0]);
        Object[] params = { Arrays.copyOfRange(args, 1, args.length) };
        Method m;
        try {
            m = c.getDeclaredMethod("main", String[].class);
        } catch (NoSuchMethodException e) {
            m = c.getDeclaredMethod("main");
            params = new Object[0];
        }
        m.setAccessible(true);
        try {
            m.invoke(null, params);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
