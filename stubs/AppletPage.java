/*
 * Stand-in for the browser page that loaded the applets; not a browser. It does the host's part and
 * no more: creates the applet by its class name, gives it an AppletStub with the code base and the
 * page's parameters, shows it in a window of the page's width and height, and calls init() and
 * start(). Each line on standard input is a call of the page's script: a public method of the
 * applet and its arguments, such as "sendCurrent 3" ("null" passes null); what the call returns is
 * printed. At the end of its input it calls stop() and exits.
 *
 *   java --limit-modules java.se -cp target/classes AppletPage <WebIOApplet or A> <code base URL> [name=value ...]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class AppletPage
{
    public static void main(String[] args) throws Exception
    {
        Applet applet = open(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));

        BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
        for(String line; (line = lines.readLine()) != null; )
        {
            try
            {
                Object result = line.isBlank() ? null : call(applet, line);
                if(result != null)
                    System.out.println(result);
            }
            catch(InvocationTargetException exc)
            {
                System.err.println(exc.getCause());
            }
            catch(ReflectiveOperationException | RuntimeException exc)
            {
                System.err.println(exc);
            }
        }
        applet.stop();
        System.exit(0);
    }

    public static Applet open(String className, String codeBase, String... parameters) throws Exception
    {
        Map<String, String> page = new HashMap<String, String>();
        for(String parameter : parameters)
        {
            String[] nameValue = parameter.split("=", 2);
            page.put(nameValue[0], nameValue[1]);
        }
        URL base = new URL(codeBase);

        Applet applet = (Applet)Class.forName(className).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletStub()
        {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return page.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
        applet.setPreferredSize(new Dimension(Integer.parseInt(page.getOrDefault("width", "200")),
                Integer.parseInt(page.getOrDefault("height", "50"))));

        JFrame window = new JFrame(className);
        window.add(applet);
        window.pack();
        window.setVisible(true);

        applet.init();
        applet.start();
        applet.validate();
        return applet;
    }

    /**
     * Calls the public method that the line names with as many arguments as follow it, each taken
     * as the method's int, double or String.
     */
    public static Object call(Applet applet, String line) throws ReflectiveOperationException
    {
        String[] words = line.trim().split("\\s+");
        for(Method method : applet.getClass().getMethods())
        {
            if(!method.getName().equals(words[0]) || method.getParameterCount() != words.length - 1)
                continue;

            Class<?>[] types = method.getParameterTypes();
            Object[] arguments = new Object[types.length];
            for(int i = 0; i < types.length; i++)
                arguments[i] = types[i] == int.class ? Integer.valueOf(words[i + 1])
                        : types[i] == double.class ? Double.valueOf(words[i + 1])
                        : words[i + 1].equals("null") ? null : words[i + 1];
            return method.invoke(applet, arguments);
        }
        throw new NoSuchMethodException(line);
    }
}
