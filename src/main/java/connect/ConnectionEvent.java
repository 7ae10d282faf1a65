package connect;

/**
 * Enthält mögliche Informationen zum bestehenden Zustand des WebIOConnectors.
 */
public class ConnectionEvent
{
    /**
     * Error codes returned by getError; 0 also marks every event that is not an error.
     */
    public static final int ERROR_NO = 0; /*!< Kein Fehler */
    public static final int ERROR_CONNECTING_FAILED = 1; /*!< Verbindung wurde zurückgewiesen. */
    public static final int ERROR_UNKNOWN_HOST = 2; /*!< Unbekannter DNS-Namen. */

    private byte single; /*!< speichert das übertragene Byte. */
    private int error; /*!< speichert die Fehler-Nummer mit folgender Bedeutung:
    0 = kein Fehler, 1 = Verbindungsaufbau fehlgeschlagen, 2 = DNS-Name unbekannt.*/
    private int[] bytes; /*!< speichert eine Gruppe von numerischen Daten. */
    private DeviceInfo device; /*!< speichert das DeviceInfo-Objekt, welches von
    DeviceLibrary und infoReceived() zurückgegeben wird. */
    private String data; /*!< speichert Daten, die vom Geraet übertragen wurden. */
    private WebIOConnector connector; /*!< Quelle des Ereignisses.*/

    /**
     * One constructor per payload kind. Every field a constructor does not set stays null or 0, so
     * a listener reads only the getter matching its callback.
     */
    public ConnectionEvent(WebIOConnector connector)
    {
        this.single = 0;
        this.device = null;
        this.error = ConnectionEvent.ERROR_NO;
        this.bytes = null;
        this.data = null;
        this.connector = connector;
    }

    public ConnectionEvent(WebIOConnector connector, DeviceInfo device)
    {
        this.single = 0;
        this.error = ConnectionEvent.ERROR_NO;
        this.bytes = null;
        this.data = null;
        this.device = device;
        this.connector = connector;
    }

    public ConnectionEvent(WebIOConnector connector, String data)
    {
        this.single = 0;
        this.device = null;
        this.error = ConnectionEvent.ERROR_NO;
        this.bytes = null;
        this.data = data;
        this.connector = connector;
    }

    public ConnectionEvent(WebIOConnector connector, int[] bytes)
    {
        this.single = 0;
        this.device = null;
        this.error = ConnectionEvent.ERROR_NO;
        this.data = null;
        this.bytes = bytes;
        this.connector = connector;
    }

    /**
     * Overload choice follows the static type: a byte argument reaches this constructor, while an
     * int such as an ERROR_* constant reaches the error constructor.
     */
    public ConnectionEvent(WebIOConnector connector, byte single)
    {
        this.device = null;
        this.error = ConnectionEvent.ERROR_NO;
        this.bytes = null;
        this.data = null;
        this.single = single;
        this.connector = connector;
    }

    public ConnectionEvent(WebIOConnector connector, int error)
    {
        this.single = 0;
        this.device = null;
        this.bytes = null;
        this.data = null;
        this.error = error;
        this.connector = connector;
    }

    /**
     * Liefert das Objekt, dessen Ereignis entstanden ist (wird zur
     * Abgrenzung verschiedener WebIOConnector-Objekte verwendet).
     * @return WebIO-Connector-Objekt als Quelle des ConnectionEvent-Objektes;
     */
    public WebIOConnector getSource()
    {
        // Listeners compare this by identity to tell several connectors apart.
        return this.connector;
    }

    /**
     * Liefert Gerätebeschreibung (EAN, Name, Typ, I/O-Count) zur infoReceived-Methode.
     * @return DeviceInfo-Objekt des akzeptierten WebIO-Devices;
     */
    public DeviceInfo getInfo()
    {
        return this.device;
    }

    /**
     * Liefert die als Text übertragenen Daten zur dataReceived-Methode.
     * @return String-Datenstring;
     */
    public String getData()
    {
        return this.data;
    }

    /**
     * Liefert die als Zahlenstrom übertragenen Daten zur bytesReceived-Methode.
     * @return Byte-Array der ankommenden Daten;
     */
    public int[] getBytes()
    {
        // Each value is 0 to 255, decoded from the Base64 reply by ProcessUIF.convertToByte.
        return this.bytes;
    }

    /**
     * Liefert das als Byte übertragene Zeichen zur serialSignReceived-Methode.
     * @return empfangenes Byte;
     */
    public byte getSign()
    {
        return this.single;
    }

    /**
     * Liefert den Fehlercode (mit 0 = kein Fehler) zur errorOccured Methode.
     * @return Errorcode;
     */
    public int getError()
    {
        return this.error;
    }
}
