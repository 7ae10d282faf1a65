/*
 * Stand-in for the browser's script bridge: the exception its calls throw when the page cannot be
 * scripted.
 */
package netscape.javascript;

public class JSException extends RuntimeException
{
}
