import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import connect.WebIOConnector;

class ConnectorTest
{
    @Test
    void connectWithoutRetryLeavesAfterOneAttempt() throws Exception
    {
        int port;
        try(ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        WebIOConnector connector = new WebIOConnector("127.0.0.1", port, WebIOConnector.TYPE_WEBIO, false);

        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> connector.connect(false));
        assertFalse(connector.isActive());
    }
}
