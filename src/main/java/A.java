/*
 * Shows one sensor reading from a device at the code base's host and port (80 when the URL has
 * none) and passes readings to the page's script. start reads the HTML parameters, sizes the label
 * font and connects single, whose connected event asks for "version". infoReceived then starts a
 * timer that sends "single" each period, and dataReceived parses each reply, calls sensorChanged
 * and updates the label. sendCurrent and sendHistory open uif for a binary reply, which
 * bytesReceived keeps in data until getData turns it into the script array arrData.
 */
import connect.ConnectionEvent;
import connect.ProcessUIF;
import connect.WebIOConnectionListener;
import connect.WebIOConnector;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/* Java-Applet fuer die Anbindung an Web-IO-Geraete */
public class A extends JApplet implements ActionListener, WebIOConnectionListener
{
    /**
     * Put into every output command; empty until setPassword stores at most 31 characters.
     */
    private String sPass;
    /**
     * single carries the version query, the polling requests and output commands; uif is connected
     * only on demand and sends uifCommand once connected.
     */
    private WebIOConnector single, uif;
    /**
     * Fires actionPerformed every periode milliseconds, at least 500 apart; it is started only
     * once the input count is known.
     */
    private Timer request;
    private JLabel label;
    private Color back, fore;
    /**
     * Last value reported to the script per input, indexed from 0, then per output; a null entry
     * makes the next reading of that input count as changed.
     */
    private String[] previous;
    /**
     * Stays null when no JSObject is available, and every script call below is then skipped.
     */
    private JSObject jsWin;
    /**
     * device is the first argument of each script callback, sensor the index among the inputs
     * shown in the label, and data the last binary reply, null while a new request may be sent.
     */
    private int align, device, inputs, outputs, periode, sensor, data[];
    /**
     * A null unit makes the label show the device's text as received.
     */
    private String uifCommand, unit;
    /**
     * errors enables alert messages; polling gates the timer and the reconnect of single.
     */
    private boolean errors, polling;

    /**
     * Defaults used when a parameter is absent or unparsable.
     */
    public void init()
    {
        // Standard-Variablenwerte setzen
        this.errors = false;
        this.polling = true;
        this.back = Color.white;
        this.fore = Color.black;
        this.align = SwingConstants.CENTER;
        this.device = 0;
        this.periode = 4000;
        this.sensor = 0;
        this.unit = null;
    }

    public void start()
    {
        // inputs 0 makes the next connected event ask for the version again, so each start rereads
        // the device's counts.
        this.data = null;
        this.inputs = 0;
        this.outputs = 0;
        this.sPass = "";
        this.jsWin = null;
        this.label = new JLabel();
        // Font size grown by the loop below: it stops at the first size whose sample text is at
        // least the applet's width, or that reaches its height.
        int i = 0;

        // Parameter (Einstellungen) aus HTML lesen
        this.getParams();

        // Schriftgroesse des Sensors setzen
        while (this.getFontMetrics(new Font("Helvetica", Font.PLAIN, i)).stringWidth
                (this.unit == null ? "0000.0UUU" : "0000.0" + this.unit) < this.getWidth()
                && i < this.getHeight())
            i++;

        // Erscheinungsbild des Sensors definieren
        this.label.setFont(new Font("Helvetica", Font.PLAIN, i));
        this.label.setHorizontalAlignment(this.align);
        this.label.setBackground(this.back);
        this.label.setForeground(this.fore);
        this.label.setOpaque(true);
        this.add(this.label);

        // Schnittstelle zum Browser herstellen
        try { this.jsWin = JSObject.getWindow(this); }
        catch(JSException jsexc) { ; }

        // Timer fuer Sensordaten steuern
        this.request = new Timer(this.periode < 500 ? 500 : this.periode, this);

        // Kommunikationsschicht starten (Kommandomodus)
        this.single = new WebIOConnector(this.getCodeBase().getHost(), this.getCodeBase().getPort() ==
                -1 ? 80 : this.getCodeBase().getPort(), WebIOConnector.TYPE_WEBIO, false);

        // Listeners are added before connecting so the connected event raised inside connect
        // reaches this applet; connect retries, so start returns only once connected or on an
        // unknown host.
        this.single.addWebIOConnectionListener(this);
        this.single.connect();

        // Kommunikationsschicht starten (Datentransfer-Modus)
        this.uif = new WebIOConnector(this.getCodeBase().getHost(), this.getCodeBase().getPort() ==
                -1 ? 80 : this.getCodeBase().getPort(), WebIOConnector.TYPE_WEBIO, false);

        // sendCurrent and sendHistory connect uif once a command is ready.
        this.uif.addWebIOConnectionListener(this);
    }

    public void stop()
    {
        // Verbindungen nach Applet-Ende trennen
        this.request.stop();

        // Listeners are removed first, so the disconnected event raised when the reading thread
        // ends does not reconnect single.
        this.single.removeWebIOConnectionListener(this);
        this.uif.removeWebIOConnectionListener(this);
        this.single.disconnect();
        this.uif.disconnect();
    }

    public void actionPerformed(ActionEvent arg0)
    {
        // Timer reagiert, Daten anfordern
        this.single.send("single");
    }

    public void connected(ConnectionEvent cce)
    {
        // Verbindungen bestehen, Werteabfrage aktivieren
        if(cce.getSource() == this.single)
        {
            // inputs 0 means no version reply yet, or one naming an unknown device; polling then
            // starts in infoReceived.
            if(this.inputs == 0) this.single.send("version");
            else if(this.polling)
            {
                this.request.start();
                this.actionPerformed(null);
            }
        }
        else this.uif.send(this.uifCommand);
    }

    /**
     * Only single is reconnected; uif stays closed until the next data request. This runs on the
     * reading thread, which connect blocks until the socket is back.
     */
    public void disconnected(ConnectionEvent cce)
    {
        // Verbindung abgebrochen, neu verbinden
        if(cce.getSource() == this.single && this.polling)
        {
            this.request.stop();
            this.single.connect();
        }
    }

    public void infoReceived(ConnectionEvent cce)
    {
        // Info-Daten speichern
        this.inputs = cce.getInfo().getInputs();
        this.outputs = cce.getInfo().getOutputs();

        // One slot per input, all null, so every input is reported on its first reading, then one
        // per output. sensor is reset when it points past the reported inputs.
        this.previous = new String[this.inputs + this.outputs];
        Arrays.fill(this.previous, null);

        // Example: sensor 5 on a device with 2 inputs becomes 0, showing the first input.
        if(this.sensor >= this.inputs) this.sensor = 0;

        if(this.polling)
        {
            this.request.start();
            this.actionPerformed(null);
        }
    }

    public void dataReceived(ConnectionEvent cce)
    {
        // Sensordaten an Script senden
        if(cce.getSource() == this.single)
        {
            StringTokenizer input = new StringTokenizer(cce.getData(), ";");
            String[] values = new String[input.countTokens()];

            for(int i = 0; i < values.length; i++)
                values[i] = input.nextToken();

            // A second-to-last field like "output3" marks the answer to outputAccess, with its
            // value in the last field; other replies end with one field per input.
            if(values[values.length - 2].startsWith("output"))
            {
                // Outputs count from 1, so "output3" stores its value at previous[inputs + 2].
                int offset = Integer.parseInt(values[values.length - 2].
                        replace("output", ""));

                // Without a unit the label shows the untrimmed text, with the device's own unit.
                if(this.unit == null)
                    this.label.setText(values[values.length - 1]);

                // Cuts after the last digit or '-', e.g. "21,5°C" becomes "21,5"; a text with
                // neither throws StringIndexOutOfBoundsException.
                for(int j = values[values.length - 1].length(); ; j--)
                {
                    if(Character.isDigit(values[values.length - 1].
                            charAt(j - 1)) || values[values.length - 1].
                            charAt(j - 1) == '-')
                    {
                        values[values.length - 1] = values[
                                values.length - 1].substring(0, j);
                        break;
                    }
                }

                if(this.jsWin != null)
                {
                    // The decimal comma becomes a point for parseDouble, so "21,5" is passed as
                    // 21.5; the page handler runs only if it exists.
                    this.jsWin.eval("if(window.sensorChanged)sensorChanged("
                            + this.device + ", " + offset + ", " +
                            Double.parseDouble(values[values.length - 1].
                            replace(',', '.')) + ");");
                    // Output values are reported on every reply, not only on change.
                    this.previous[this.inputs + offset - 1] = values[values.length - 1];
                }

                if(this.unit != null)
                    this.label.setText(values[values.length - 1] + this.unit);
            }
            else
            {
                // The inputs are the last fields: 5 fields and 2 inputs give offset 3, inputs 0
                // and 1 at fields 3 and 4.
                int offset = values.length - this.inputs;

                if(this.unit == null)
                    this.label.setText(values[offset + this.sensor]);

                for(int i = offset; i < values.length; i++)
                {
                    // Digital states become 1 and 0 for the script; "----" is left as it is and
                    // skips trimming.
                    if(values[i].equals("ON")) values[i] = "1";
                    else if(values[i].equals("OFF")) values[i] = "0";
                    else if(!values[i].equals("----"))
                    {
                        for(int j = values[i].length(); ; j--)
                        {
                            if(Character.isDigit(values[i].charAt(j - 1)) ||
                                    values[i].charAt(j - 1) == '-')
                            {
                                values[i] = values[i].substring(0, j);
                                break;
                            }
                        }
                    }

                    // Reports only values that differ from their slot; "----" is never sent and
                    // leaves its slot unchanged.
                    if(!values[i].equals("----") && !values[i].equals(
                            this.previous[i - offset]) && this.jsWin != null)
                    {
                        this.jsWin.eval("if(window.sensorChanged)sensorChanged("
                                + this.device + ", " + (i - offset) + ", " +
                                Double.parseDouble(values[i].replace(',', '.')) +
                                ");");
                        this.previous[i - offset] = values[i];
                    }
                }

                if(this.unit != null)
                    this.label.setText(values[offset + this.sensor] + this.unit);
            }
        }
    }

    /**
     * data stays set, blocking sendCurrent and sendHistory, until getData clears it. The script's
     * dataReceived gets the little-endian 4-byte value at index 12.
     */
    public void bytesReceived(ConnectionEvent cce)
    {
        if(cce.getSource() == this.uif)
        {
            this.data = cce.getBytes();

            if(this.jsWin != null)
                this.jsWin.eval("if(window.dataReceived)dataReceived("
                        + this.device + "," + (new ProcessUIF()).readNBytes(
                        this.data, 12, 4) + ");");
        }
    }

    public void serialSignReceived(ConnectionEvent cce)
    {
    }

    /**
     * Other error codes are ignored; messages appear only with showErrors on and a browser window.
     */
    public void errorOccured(ConnectionEvent cce)
    {
        // Fehler, eventuell ausgeben
        if(cce.getError() == ConnectionEvent.ERROR_CONNECTING_FAILED)
            this.error("Connecting failed");
        else if(cce.getError() == ConnectionEvent.ERROR_UNKNOWN_HOST)
            this.error("Unknown host");
    }

    /**
     * A missing parameter makes equalsIgnoreCase throw NullPointerException or parseInt throw
     * NumberFormatException, both caught, so the init default stays.
     */
    private void getParams()
    {
        // HTML-Parameter auslesen
        try { this.polling = this.getParameter("sensorPolling").equalsIgnoreCase("on"); }
        catch(NullPointerException nullexc) { ; }
        try { this.errors = this.getParameter("showErrors").equalsIgnoreCase("on"); }
        catch(NullPointerException nullexc) { ; }
        try { this.device = Integer.parseInt(this.getParameter("device")); }
        catch(NumberFormatException numexc) { ; }
        try { this.sensor = Integer.parseInt(this.getParameter("sensor")); }
        catch(NumberFormatException numexc) { ; }
        try { this.periode = Integer.parseInt(this.getParameter("pollingRate")); }
        catch(NumberFormatException numexc) { ; }

        this.unit = this.getParameter("unit");

        try
        {
            if(this.getParameter("align").equalsIgnoreCase("left"))
                this.align = SwingConstants.LEFT;
            else if(this.getParameter("align").equalsIgnoreCase("center"))
                this.align = SwingConstants.CENTER;
            else if(this.getParameter("align").equalsIgnoreCase("right"))
                this.align = SwingConstants.RIGHT;
        }
        catch(NullPointerException nullexc) { ; }

        // The first character is dropped and the rest read as hex: "#FF0000" gives 0xFF0000, red;
        // bgColor works the same.
        try { this.fore = new Color(Integer.parseInt(this.getParameter("fgColor").substring(1), 16)); }
        catch(NullPointerException nullexc) { ; }
        catch(NumberFormatException numexc) { ; }

        try { this.back = new Color(Integer.parseInt(this.getParameter("bgColor").substring(1), 16)); }
        catch(NullPointerException nullexc) { ; }
        catch(NumberFormatException numexc) { ; }
    }

    private void error(String message)
    {
        // Fehler ggf. ausgeben (Fenster)
        if(this.errors && this.jsWin != null)
            this.jsWin.eval("alert(\"Web-IO Applet Error: " + message + "\");");
    }

    /* oeffentliche Methoden, von Script aufrufbar */

    public int getPortCount()
    {
        // liefert Anzahl der Eingaenge aus Speicher
        return this.inputs;
    }

    /**
     * null clears the password; longer texts keep their first 31 characters.
     */
    public void setPassword(String sPw)
    {
        // schreibt Passwort in Speicher
        if (sPw == null) this.sPass = "";
        else this.sPass = (sPw.length() > 31)?sPw.substring(0,31):sPw;
    }

    /**
     * Numbers outside 1..outputs are dropped silently. value is written in Java's double form, so
     * 1 becomes "State=1.0"; the reply arrives in dataReceived as an output reply.
     */
    public void outputAccess(int iOut, double value)
    {
        // Ausgang beschreiben
        if(iOut >= 1 && iOut <= this.outputs)
        {
            this.single.send("outputaccess" + iOut + "?PW=" + this.sPass +
                    "&State=" + value + "&");
        }
    }

    /**
     * Ignored while an unread reply sits in data. The mask goes out as uppercase hex, e.g. 255 as
     * "FF"; the command is sent from connected.
     */
    public void sendCurrent(int iMask)
    {
        // alle aktuellen Sensordaten verlangen
        if(this.data == null)
        {
            this.uifCommand = "webio_data/1?code=1&mask=" + (new ProcessUIF()).decToHex(iMask) + "&";
            this.uif.connect();
        }
    }

    public void sendHistory(int iMask, int iStart, int iEnd, int iMax, int iOpt)
    {
        // Sensor-History verlangen
        ProcessUIF readUIF = new ProcessUIF();

        if(this.data == null)
        {
            this.uifCommand = "webio_data/2?code=1&mask=" + readUIF.decToHex(iMask) +
                    "&start=" + readUIF.decToHex(iStart) + "&end=" + readUIF.decToHex(iEnd) +
                    "&max=" + readUIF.decToHex(iMax) + "&opt=" + readUIF.decToHex(iOpt) + "&";

            this.uif.connect();
        }
    }

    /**
     * Needs data from bytesReceived; builds script text that fills arrData with one array of
     * 4-byte values per record and evaluates it in the window.
     */
    public void getData()
    {
        String output = "arrData = new Array();";

        ProcessUIF readUIF = new ProcessUIF();

        // All fields are little-endian: page is 2 bytes at index 4, the reply's length is 4 bytes
        // at index 8.
        int count = 0, page = readUIF.readNBytes(this.data, 4, 2), length = readUIF.
                readNBytes(this.data, 8, 4);

        switch(page)
        {
            case 0xAF01:
            case 0xAF03:
                // The record count sits at index 16 or 20, depending on page. With any other page,
                // count stays 0 after the error message, and the script gets an empty arrData.
                count = page == 0xAF01 ? readUIF.readNBytes(this.data, 16, 4) :
                        readUIF.readNBytes(this.data, 20, 4);
                break;

            default: this.error("Check parameters!");
        }

        // Example: length 88 and count 2 give (88-24)/(4*2) = 8 values per record.
        int size = count == 0 ? 0 : (length - 24)/(4 * count);

        for(int i = 0; i < count; i++)
        {
            output += "arrData[" + i + "] = new Array(";

            for(int j = 0; j < size; j++)
            {
                output += (j > 0 ? "," : "");
                // Example: with 8 values per record, record 1 value 3 is read at 24 + 4 * (1*8 +
                // 3) = 68.
                output += readUIF.readNBytes(this.data, 24 + 4 * (i * size + j), 4);
            }

            output += ");";
        }

        if(this.jsWin != null)
            this.jsWin.eval(output);

        // Lets the next sendCurrent or sendHistory go out.
        this.data = null;
    }
}
