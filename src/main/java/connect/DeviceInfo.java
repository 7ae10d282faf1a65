package connect;

/**
 * Darstellung der Geräte-Define-Tabelle, enthält erreichbare Web-IO-Modelle mit
 * Artikelnummer und Basiseigenschaften
 */
public class DeviceInfo
{
    public static int DEVICE_UNDEFINED = 0;	/*!< undefiniert*/
    public static int DEVICE_ANALOG = 1; 	/*!< device besitzt analoge Kanäle*/
    public static int DEVICE_DIGITAL = 2;	/*!< device besitzt digitale Ein-/Ausgänge*/

    private int type;	/*!< Gerätetyp (DEVICE_*).*/
    private int inputs;	/*!< Anzahl der Eingänge.*/
    private int outputs;	/*!< Anzahl der Ausgänge.*/
    private String ean;	/*!< Artikelnummer des Gerätes.*/
    private String name;	/*!< Name/Bezeichnung des Gerätes.*/

    /**
     * Fields are set only here and have no setters. For an unrecognised version, DeviceLibrary
     * passes DEVICE_UNDEFINED, zero inputs and outputs, and null ean and name.
     */
    public DeviceInfo(int type, int inputs, int outputs, String ean, String name)
    {
        this.type = type;
        this.inputs = inputs;
        this.outputs = outputs;
        this.ean = ean;
        this.name = name;
    }

    /**
     * Liefert den Geraetetyp.
     * @return Geraetetyp des Devices (DEVICE_UNDEFINED, DEVICE_ANALOG oder DEVICE_DIGITAL);
     */
    public int getType()
    {
        return this.type;
    }

    /**
     * Liefert die Anzahl der Eingaenge.
     * @return Anzahl Eingänge;
     */
    public int getInputs()
    {
        // The applet sizes its per-input table from this; 0 makes it ask for the version again on
        // the next connect.
        return this.inputs;
    }

    /**
     * Liefert die Anzahl der Ausgaenge.
     * @return Anzahl Ausgänge;
     */
    public int getOutputs()
    {
        return this.outputs;
    }

    /**
     * Liefert die Geraete-Artikel-Nummer (EAN).
     * @return Artikel-Nummer des Devices;
     */
    public String getEAN()
    {
        return this.ean;
    }

    /**
     * Liefert die Geraetebezeichnung.
     * @return Geraetebezeichnung des Devices;
     */
    public String getName()
    {
        return this.name;
    }
}
