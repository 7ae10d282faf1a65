package connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Each successful connect() starts a thread running run(), which reads until end of stream, then
 * disconnects and reports disconnected.
 */
public class WebIOConnector implements Runnable
{
    public static final int TYPE_SERIAL = 0;	/*!< Gerät ist serielle Schnittstelle */
    public static final int TYPE_WEBIO = 1;		/*!< Gerät ist Web-IO */

    private int type; /*!< type speichert den Gerätetyp;
	 	 	 	 	 	   Serielle (TYPE_SERIAL) oder Ethernet (TYPE_WEBIO); */
    private boolean displayInput; /*!< displayInput sagt aus, ob empfangene Daten auf der Konsole
	 	 	 	 	  	   	 	   ausgegeben werden (z.B. für Testmodus). */
    private Socket client; /*!< Socket-Objekt */
    private InputStream inStream; /*!< Eingabe-Stream von client; */
    private OutputStream outStream; /*!< Ausgabe-Stream von client */
    private InetSocketAddress address; /*!< IP-Adresse und Port. */
    private Vector<WebIOConnectionListener> listeners; /*!< Vector mit registrierten Listenern */

    /**
     * Sets no address, so connect(ip, port) must be used before plain connect().
     */
    public WebIOConnector(int type, boolean displayInput)
    {
        this.client = new Socket();
        this.listeners = new Vector<WebIOConnectionListener>();

        this.type = type;
        this.displayInput = displayInput;
    }

    public WebIOConnector(String ip, int port, int type, boolean displayInput)
    {
        this.client = new Socket();
        this.listeners = new Vector<WebIOConnectionListener>();

        this.address = new InetSocketAddress(ip, port);
        this.type = type;
        this.displayInput = displayInput;
    }

    public void run()
    {
        int[] bytes;
        String input = "";
        byte single;
        int read;

        try
        {
            // End of stream is tested on the int that read returns, before the cast to byte, so a
            // received 0xFF byte is data.
            while((read = this.inStream.read()) != -1)
            {
                single = (byte)read;
                if(this.type == WebIOConnector.TYPE_WEBIO)
                {
                    // Web-IO replies end with a zero byte; the bytes before it accumulate in
                    // input, one char per byte. A reply with neither ';' nor a space is treated as
                    // Base64 binary. One containing '|' after its first character is treated as a
                    // version string, and anything else as text.
                    if(single == 0)
                    {
                        // Nullbyte, Antwort komplett
                        if(input.indexOf(";") == -1 && input.indexOf(" ") == -1)
                        {
                            // in/out-Byte mit Command UIF oder History
                            bytes = (new ProcessUIF()).convertToByte(input);
                            ConnectionEvent event = new ConnectionEvent(this, bytes);
                            for(int i = 0; i < this.listeners.size(); i++)
                                this.listeners.elementAt(i).bytesReceived(event);

                            if(this.displayInput)
                                System.out.println(input + " (" + bytes.length + ")");
                        }
                        else if(input.indexOf("|") > 0)
                        {
                            // Versionsinfo des Geraets
                            DeviceInfo device = (new DeviceLibrary()).getInfo(input);
                            ConnectionEvent event = new ConnectionEvent(this, device);
                            for(int i = 0; i < this.listeners.size(); i++)
                                this.listeners.elementAt(i).infoReceived(event);

                            if(this.displayInput)
                                System.out.println("type: " + device.getType() + ", inputs: " +
                                        device.getInputs() + ", outputs: " + device.getOutputs());
                        }
                        else
                        {
                            // Textantwort
                            ConnectionEvent event = new ConnectionEvent(this, input);
                            for(int i = 0; i < this.listeners.size(); i++)
                                this.listeners.elementAt(i).dataReceived(event);

                            if(this.displayInput)
                                System.out.println("answer: " + input);
                        }
                        // Cleared after each reply so the next one starts empty.
                        input = "";
                    }
                    else input += (char)read;
                }
                else
                {
                    // normale Zeichen vom seriellen Port
                    ConnectionEvent event = new ConnectionEvent(this, single);
                    for(int i = 0; i < this.listeners.size(); i++)
                        this.listeners.elementAt(i).serialSignReceived(event);

                    if(this.displayInput) System.out.print((char)read);
                }
            }
        }
        catch(IOException ioex) {}

        // Reached on end of stream or IOException, including when close() is called from another
        // thread.
        this.disconnect();

        ConnectionEvent event = new ConnectionEvent(this);
        for(int i = 0; i < this.listeners.size(); i++)
            this.listeners.elementAt(i).disconnected(event);
    }

    public void connect()
    {
        this.connect(true);
    }

    public void connect(boolean retry)
    {
        // With retry, tries until connected; without, leaves after the first attempt. Every 100
        // failures, errorOccured reports ERROR_CONNECTING_FAILED and counting restarts. Each
        // failure sleeps 250 ms in disconnect, so reports come at least 25 s apart. With retry,
        // only an unknown host returns without a connection.
        int iTrials = 0;
        do
        {
            if(iTrials == 100)
            {
                ConnectionEvent event = new ConnectionEvent(this, ConnectionEvent.ERROR_CONNECTING_FAILED);
                for(int i = 0; i < this.listeners.size(); i++)
                    this.listeners.elementAt(i).errorOccured(event);

                iTrials = 0;
            }

            try
            {
                // connecting...
                this.client.connect(this.address);

                // Stream zum Datenempfang
                this.inStream = this.client.getInputStream();
                // Stream zum Datenaussenden
                this.outStream = this.client.getOutputStream();

                // connected fires before the reader thread starts, so a command sent from the
                // callback is written before reading begins; its reply waits in the socket.
                ConnectionEvent event = new ConnectionEvent(this);
                for(int i = 0; i < this.listeners.size(); i++)
                    this.listeners.elementAt(i).connected(event);

                new Thread(this).start();
            }
            catch(UnknownHostException uhex)
            {
                ConnectionEvent event = new ConnectionEvent(this, ConnectionEvent.ERROR_UNKNOWN_HOST);
                for(int i = 0; i < this.listeners.size(); i++)
                    this.listeners.elementAt(i).errorOccured(event);

                return;
            }
            catch(IOException ioexc)
            {
                iTrials++;
                // A Socket whose connect failed cannot be reused; disconnect installs a fresh one.
                this.disconnect();
            }
        }
        while(retry && !this.client.isConnected());
    }

    public void connect(String ip, int port)
    {
        this.address = new InetSocketAddress(ip, port);
        this.connect();
    }

    /**
     * Replaces the socket it closed, so isActive returns false afterwards until the next connect;
     * a socket connected by another thread during the pause is kept. Errors on close are ignored,
     * and the 250 ms pause runs on every call.
     */
    public void disconnect()
    {
        Socket closed = this.client;
        try
        {
            closed.close();
            Thread.sleep(250);
        }
        catch(IOException | InterruptedException e)
        {
        }

        if(this.client == closed) this.client = new Socket();
    }

    public void send(String command)
    {
        try
        {
            // The command goes out as "GET /" plus command, with nothing appended. It needs
            // outStream from a successful connect, and write errors are dropped.
            this.outStream.write(("GET /" + command).getBytes());
            this.outStream.flush();
        }
        catch(IOException ioex) { }
    }

    public boolean isActive()
    {
        return this.client.isConnected();
    }

    /**
     * Listeners are called in registration order on every event.
     */
    public void addWebIOConnectionListener(WebIOConnectionListener listener)
    {
        this.listeners.add(listener);
    }

    public void removeWebIOConnectionListener(WebIOConnectionListener listener)
    {
        this.listeners.remove(listener);
    }
}
