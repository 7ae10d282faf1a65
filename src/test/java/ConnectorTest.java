import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import connect.ConnectionEvent;
import connect.DeviceInfo;
import connect.DeviceLibrary;
import connect.WebIOConnectionListener;
import connect.WebIOConnector;

class ConnectorTest
{
    /** Records each callback of the connector as its name and event. */
    private static BlockingQueue<Object[]> record(WebIOConnector connector)
    {
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        // The proxy implements the whole listener interface, so every callback lands in the queue;
        // its first argument is kept as the event.
        connector.addWebIOConnectionListener((WebIOConnectionListener)Proxy.newProxyInstance(
                WebIOConnectionListener.class.getClassLoader(), new Class<?>[] { WebIOConnectionListener.class },
                (proxy, method, args) ->
                {
                    events.add(new Object[] { method.getName(), args[0] });
                    return null;
                }));
        return events;
    }

    private static ConnectionEvent next(BlockingQueue<Object[]> events, String callback) throws InterruptedException
    {
        // Callbacks with other names are dropped on the way; each poll waits up to 10 s, and an
        // empty poll fails the test.
        for(Object[] event; (event = events.poll(10, TimeUnit.SECONDS)) != null; )
            if(event[0].equals(callback))
                return (ConnectionEvent)event[1];
        return fail("no " + callback);
    }

    @Test
    void connectWithoutRetryLeavesAfterOneAttempt() throws Exception
    {
        int port;
        // The port is freed before use, so nothing answers on it.
        try(ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        WebIOConnector connector = new WebIOConnector("127.0.0.1", port, WebIOConnector.TYPE_WEBIO, false);

        // Without retry, connect must give up within 5 s and leave the connector inactive.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> connector.connect(false));
        assertFalse(connector.isActive());
    }

    @Test
    void identifiesTheDeviceAndPassesItsTextReplies() throws Exception
    {
        Printed.clear();
        Device device = new Device(0, "12.1", "", "21,5C", "----");
        WebIOConnector connector = new WebIOConnector(WebIOConnector.TYPE_WEBIO, true);
        BlockingQueue<Object[]> events = record(connector);
        connector.connect("127.0.0.1", device.getPort());

        connector.send("version");
        DeviceInfo info = next(events, "infoReceived").getInfo();
        assertEquals(DeviceInfo.DEVICE_ANALOG, info.getType());
        assertEquals(2, info.getInputs());
        assertEquals(0, info.getOutputs());
        assertEquals("#57603", info.getEAN());
        assertEquals("Web-IO 2x Thermometer", info.getName());

        connector.send("single");
        // The text arrives without the zero byte that ends the device's reply.
        assertEquals("Device;21,5C;----", next(events, "dataReceived").getData());
        // Lines the connector prints, captured by Printed.
        Printed.await("type: 1, inputs: 2, outputs: 0");
        Printed.await("answer: Device;21,5C;----");
        device.close();
    }

    @Test
    void serialConnectorHandsOnEachByte() throws Exception
    {
        Device device = new Device(0, "12.1", "", "21,5C");
        WebIOConnector connector = new WebIOConnector("127.0.0.1", device.getPort(), WebIOConnector.TYPE_SERIAL, false);
        BlockingQueue<Object[]> events = record(connector);
        connector.connect();

        connector.send("single");
        StringBuilder reply = new StringBuilder();
        // Each byte arrives as its own callback; the reply's closing zero byte ends the loop.
        for(byte sign; (sign = next(events, "serialSignReceived").getSign()) != 0; )
            reply.append((char)sign);
        assertEquals("Device;21,5C", reply.toString());
        device.close();
    }

    @Test
    void aByteOfAllOnesIsDataNotTheEndOfTheStream() throws Exception
    {
        try(ServerSocket device = new ServerSocket(0))
        {
            WebIOConnector connector = new WebIOConnector("127.0.0.1", device.getLocalPort(), WebIOConnector.TYPE_SERIAL, false);
            BlockingQueue<Object[]> events = record(connector);
            connector.connect();
            try(Socket client = device.accept()) { client.getOutputStream().write(new byte[] { (byte)0xFF, 'A' }); }

            // A byte of all ones must arrive as data, not be taken for the -1 that marks the end
            // of the stream.
            assertEquals((byte)0xFF, next(events, "serialSignReceived").getSign());
            assertEquals('A', next(events, "serialSignReceived").getSign());
        }
    }

    @Test
    void deviceLibraryReadsTheNumberBeforeTheSpaceInBothTables()
    {
        DeviceLibrary library = new DeviceLibrary();
        // The number before the space must match a key whole: 12.10 is not taken for 12.1, and
        // 12.11 has its own entry.
        assertEquals("#57603", library.getInfo("12.1 x|y").getEAN());
        assertNull(library.getInfo("12.10 x|y").getEAN());
        assertEquals("#57641", library.getInfo("12.11 x|y").getEAN());

        DeviceInfo digital = library.getInfo("12.18 x|y");
        assertEquals(DeviceInfo.DEVICE_DIGITAL, digital.getType());
        assertEquals(12, digital.getInputs());
        assertEquals(6, digital.getOutputs());

        // A number in neither table gives an undefined model with no inputs and no name.
        DeviceInfo unknown = library.getInfo("9.9 x|y");
        assertEquals(DeviceInfo.DEVICE_UNDEFINED, unknown.getType());
        assertEquals(0, unknown.getInputs());
        assertNull(unknown.getName());
    }
}
