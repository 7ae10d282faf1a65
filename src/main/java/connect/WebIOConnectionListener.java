package connect;

/**
 * connected and errorOccured run on the thread that called connect(); the other callbacks run on
 * the connector's reader thread. disconnected arrives once the reader loop ends.
 */
public interface WebIOConnectionListener
{
    /**
     * Wird aufgerufen, wenn die Verbindung erfolgreich aufgebaut wurde.
     * @param conEve Enthält den aktuellen Zustand des WebIOConnectors;
     */
    public void connected(ConnectionEvent conEve);

    /**
     * Wird aufgerufen, wenn die Verbindung getrennt wurde.
     * @param conEve Enthält den aktuellen Zustand des WebIOConnectors;
     */
    public void disconnected(ConnectionEvent conEve);

    /**
     * Wird aufgerufen, wenn zur Anfrage ein akzeptiertes Info-String vom
     * WebIO-Device kommt.
     * @param conEve Enthält den aktuellen Zustand des WebIOConnectors;
     */
    public void infoReceived(ConnectionEvent conEve);

    /**
     * Wird aufgerufen, wenn zur Anfrage ein akzeptierter Daten-String vom
     * WebIO-Device kommt.
     * @param conEve Enthält den aktuellen Zustand des WebIOConnectors;
     */
    public void dataReceived(ConnectionEvent conEve);

    /**
     * Wird aufgerufen, wenn zur Anfrage ein Datenstrom vom Web-IO-Device kommt.
     * @param conEve Enthält den aktuellen Zustand des WebIOConnectors;
     */
    public void bytesReceived(ConnectionEvent conEve);

    /**
     * Wird aufgerufen, wenn im seriellen Modus ein einzelnes Zeichen empfangen wurde.
     * @param conEve Enthält den aktuellen Zustand des WebIOConnectors;
     */
    public void serialSignReceived(ConnectionEvent conEve);

    /**
     * Wird beim Auftreten eines Verbindungsfehlers aufgerufen.
     * @param conEve Enthält den aktuellen Zustand des WebIOConnectors;
     */
    public void errorOccured(ConnectionEvent conEve);
}
