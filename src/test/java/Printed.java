/*
 * Captures standard output as lines that tests count and wait for. The static block runs the first
 * time the class is used and replaces System.out with a stream that still echoes every byte to the
 * console. Every access to the line list holds its lock, and each finished line wakes any waiter.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines printed on standard output (the page's scripts, the device's requests), kept for the
 * tests to wait for.
 */
final class Printed
{
    private static final List<String> lines = new ArrayList<String>();

    static
    {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream()
        {
            private final StringBuilder line = new StringBuilder();

            @Override
            public synchronized void write(int b)
            {
                console.write(b);
                // Each byte becomes one character; a newline completes the line.
                if(b != '\n')
                    this.line.append((char)b);
                else synchronized(lines)
                {
                    lines.add(this.line.toString());
                    this.line.setLength(0);
                    lines.notifyAll();
                }
            }
        }, true));
    }

    static void clear()
    {
        synchronized(lines) { lines.clear(); }
    }

    static int count(String line)
    {
        synchronized(lines) { return (int)lines.stream().filter(line::equals).count(); }
    }

    /**
     * Waits for the line to have been printed the given number of times.
     */
    static void await(String line, int times, int seconds) throws InterruptedException
    {
        // wait(100) releases the lock so the writer can add lines; the count is checked again
        // after each notify or 100 ms, until the deadline.
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized(lines)
        {
            while(count(line) < times && System.currentTimeMillis() < end)
                lines.wait(100);
        }
        assertTrue(count(line) >= times, "printed " + times + " times: " + line);
    }

    static void await(String line, int times) throws InterruptedException
    {
        await(line, times, 10);
    }

    static void await(String line) throws InterruptedException
    {
        await(line, 1);
    }
}
