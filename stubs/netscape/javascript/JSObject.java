/*
 * Stand-in for the browser's script bridge, which came with the applet plug-in that loaded the
 * applets. Only what the applets use: the page's window, whose eval prints each script it is given
 * on standard output, one line per call.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
    public static JSObject getWindow(Applet applet) throws JSException
    {
        return new JSObject();
    }

    public Object eval(String script) throws JSException
    {
        System.out.println(script);
        return null;
    }
}
